package com.valrenex.tokknox.utils;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

/**
 * A tree implementation based on "modified" adjacency-list.
 * Each node holds a reference to its parent.
 * This structure should not be accessed by multiple threads without synchronization.
 * @param <T> Data of each node
 */
public class Tree<T> {

    /**
     * Set by the constructors; public methods assume it is not null.
     */
    private Node<T> root;

    /**
     * A listener to be used to traverse the tree.
     * @param <T> Data of each node
     */
    public interface OnNodeTraversalListener<T> {
        /**
         * This method is called for each node visited during tree traversal.
         * @param tree The tree being traversed
         * @param node The node visited
         */
        void onNodeVisited(Tree<T> tree, Node<T> node);
    }

    /**
     * A node in the tree
     * @param <T> The node data type
     */
    public static class Node<T> {

        private T data;
        private List<Node<T>> children;
        /**
         * Transient so serialisation skips the back-reference; call onDeserializedFromJson to
         * restore it.
         */
        private transient Node<T> parent;

        public Node(T data) {
            this.data = data;
        }

        /**
         * Returns the node data
         * @return The node data
         */
        public T getData() {
            return data;
        }

        /**
         * Sets the node data
         * @param data The node data
         */
        public void setData(T data) {
            this.data = data;
        }

        /**
         * Returns the parent node or null if this is the tree root.
         * @return The parent node or null
         */
        public Node<T> getParent() {
            return parent;
        }

        /**
         * Returns the list of children of the node or null if the node is a leaf.
         * @return The list of children of null
         */
        public List<Node<T>> getChildren() {
            return children;
        }

        /**
         * Returns true if the node has children and false otherwise
         * @return True if the node has at least one child
         */
        public boolean hasChildren() {
            // A leaf may have a null list or an empty list after its children are removed.
            return children!=null && children.size()>0;
        }

        /**
         * Adds a new child to this node
         * @param child The new child
         */
        public void addChild(Node<T> child) {

            if(child==null) {
                throw new IllegalArgumentException("Must supply the child to be added");
            }
            if(children==null) {
                children = new LinkedList<Node<T>>();
            }
            children.add(child);
            // Does not detach the child from any previous parent; the old parent's list keeps it.
            child.parent = this;
        }

        /**
         * Removes the specified child from the node
         * @param child The child to be removed
         */
        public void removeChild(Node<T> child) {
            if(child==null) {
                // The message says "added" although this path removes.
                throw new IllegalArgumentException("Must supply the child to be added");
            }
            if(children!=null) {
                // The parent is cleared even when the child was not in this node's list.
                children.remove(child);
                child.parent = null;
            }
        }

        /**
         * Returns an exact shallow copy of this node.
         * The children collection of the returned node holds references to the shallow copies of the children of the original node.
         * @return A shallow copy of this node.
         */
        public Node<T> shallowCopy() {
            // The data reference is shared with the original node, not copied.
            Node<T> node = new Node<T>(data);
            if(children!=null && children.size()>0) {
                for (Node<T> child : children) {
                    node.addChild(child.shallowCopy());
                }
            }
            return node;
        }
    }

    /**
     * Creates a new Tree instance with the specified root data
     * @param rootData The data of the root node
     */
    public Tree(T rootData) {
        this.root = new Node<T>(rootData);
    }

    /*--------------------------------------------------------------------------------------------*
     * Protected constructor
     *--------------------------------------------------------------------------------------------*/

    protected Tree(Node<T> root) {
        this.root = root;
    }

    /*--------------------------------------------------------------------------------------------*
     * Public getters
     *--------------------------------------------------------------------------------------------*/

    /**
     * Returns the tree root or null if the tree hasn't root yet
     * @return The tree root
     */
    public Node<T> getRoot() {
        return root;
    }

    /*--------------------------------------------------------------------------------------------*
     * Public methods
     *--------------------------------------------------------------------------------------------*/

    /**
     * Breadth first traversal of the tree.
     * @param listener The listener to be notified when visiting each node
     */
    public void breadthFirstTraversal(@NonNull OnNodeTraversalListener<T> listener) {
        breadthFirstTraversal(listener, root);
    }

    /**
     * Breadth first traversal of the tree.
     * @param listener The listener to be notified when visiting each node
     * @param start The node where the traversal starts
     */
    public void breadthFirstTraversal(@NonNull OnNodeTraversalListener<T> listener, @NonNull Node<T> start) {

        List<Node<T>>  pending = new LinkedList<Node<T>>();

        pending.add(start);

        while(pending.size()>0) {

            // remove(0) dequeues in FIFO order, so nodes are visited level by level, left to
            // right.
            Node<T> currentNode = pending.remove(0);
            if(currentNode.hasChildren()) {
                // Children are queued before the listener runs, so changing children inside the
                // callback does not affect this traversal.
                pending.addAll(currentNode.getChildren());
            }

            listener.onNodeVisited(this, currentNode);

        }

    }

    /**
     * This method should be called when an instance of this class is deserialized to fix the parent reference of each node.
     */
    public void onDeserializedFromJson() {

        List<Node<T>>  pending = new LinkedList<Node<T>>();

        // Uses the same FIFO walk as the traversal; the root keeps a null parent.
        pending.add(root);

        while(pending.size()>0) {

            Node<T> currentNode = pending.remove(0);
            if(currentNode.hasChildren()) {

                for(Node<T> child: currentNode.getChildren()) {
                    child.parent = currentNode;
                    pending.add(child);
                }


            }


        }

    }

}
