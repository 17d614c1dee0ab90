package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.tokknox.R;

/**
 * 
 * Shows a dialog to choose a source for user avatar image.
 *
 */
public class AvatarSourceDialog extends AppCompatDialogFragment {
    
    /**
     * The order matters only as the value passed to the listener; list positions are mapped to
     * sources separately in onDialogItemClick.
     */
    public enum AvatarSource {
        CAMERA,
        GALLERY,
        FACEBOOK,
        AUTO
    }
    
    /**
     * Indicates the type of dialog to be shown.
     */
    public enum Type {
        /**
         * Only Camera and Gallery options.
         */
        DEFAULT,
        /**
         * With Facebook option.
         */
        WITH_FACEBOOK,
        /**
         * With auto-generation option.
         */
        WITH_AUTO_GENERATION
    }
    
    /**
     * Listener to receive the avatar source selected in the dialog.
     */
    public interface SourceSelectionListener {
        /**
         * Called after a source has been selected.
         * 
         * @param dialog  The currently displayed dialog.
         * @param source  The selected avatar source.
         */
        void onSourceSelected(DialogFragment dialog, @NonNull AvatarSource source);
    }

    /**
     * The same key holds the type in both the arguments and the saved state, as the enum
     * constant's name.
     */
    private static final String ARGS_KEY_TYPE = "ArgsKey.type";
    
    private SourceSelectionListener listener;
    private Type type;
    
    /**
     * Set when the dialog is built and read again on click, so the position mapping matches the
     * list that was actually shown.
     */
    private boolean hasCamera;
    
    /**
     * Prepares an instance.
     * 
     * @param type  The type of dialog to show.
     * 
     * @return  A DialogFragment instance to show.
     */
    public static AvatarSourceDialog newInstance(@NonNull Type type) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_TYPE, type.name());
        
        AvatarSourceDialog frag = new AvatarSourceDialog();
        frag.setArguments(args);
        
        return frag;
    }
    
    /**
     * Sets the listener to receive a callback when a source is selected.
     * 
     * @param l  A listener to receive the callback, will override the previous one if any.
     */
    public void setListener(SourceSelectionListener l) {
        listener = l;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // An activity that implements the listener takes precedence over a target fragment and
        // over any listener set with setListener.
        if(activity instanceof SourceSelectionListener)
            listener = (SourceSelectionListener)activity;
        else {
            Fragment frag = getTargetFragment();
            if(frag != null && frag instanceof SourceSelectionListener)
                listener = (SourceSelectionListener)frag;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Type.valueOf throws if the stored name is missing or no longer matches a constant, so
        // renaming a constant breaks restoring saved state.
        if(savedInstanceState == null) {
            // If we're being created for the first time, get the info passed in the arguments.
            Bundle args = getArguments();
            if(args != null) {
                type = Type.valueOf(args.getString(ARGS_KEY_TYPE));
            }
        } else {
            type = Type.valueOf(savedInstanceState.getString(ARGS_KEY_TYPE));
        }
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Throws a NullPointerException if the instance was created without arguments, because
        // type is then still null.
        outState.putString(ARGS_KEY_TYPE, type.name());
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.avatar_source_dialog_title);
        
        PackageManager pkgMgr = getActivity().getPackageManager();
        hasCamera = pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        
        if(Type.DEFAULT == type) {
            String[] items = getActivity().getResources().getStringArray(R.array.avatar_source_dialog_choices_default);
            
            // Without a camera only the second entry of the array is kept, so the array must list
            // camera first and gallery second.
            if(!hasCamera)
                items = new String[] {items[1]};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogItemClick(which);
                }
            });
        } else if(Type.WITH_FACEBOOK == type) {
            String[] items = getActivity().getResources().getStringArray(R.array.avatar_source_dialog_choices_with_facebook);
            
            if(!hasCamera)
                items = new String[] {items[1], items[2]};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogItemClick(which);
                }
            });
        } else if(Type.WITH_AUTO_GENERATION == type) {
            // The click mapping for this type treats position 0 as AUTO, 1 as CAMERA and 2 as
            // GALLERY, the order of this array.
            String[] items = getActivity().getResources().getStringArray(R.array.avatar_source_dialog_choices_with_auto_generation);
            
            if(!hasCamera)
                items = new String[] {items[0], items[2]};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogItemClick(which);
                }
            });
        } else {
            throw new IllegalArgumentException("Unknown type of " + type);
        }
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    /**
     * Turns a list position back into a source using hasCamera and type. Each branch must mirror
     * the item arrays built in onCreateDialog. The listener must be set before a click, because it
     * is called without a null check.
     */
    private void onDialogItemClick(int which) {
        if(Type.DEFAULT == type) {
            if(hasCamera) {
                listener.onSourceSelected(this, which == 0 ? AvatarSource.CAMERA : AvatarSource.GALLERY);
            } else {
                listener.onSourceSelected(this, AvatarSource.GALLERY);
            }
        } else if(Type.WITH_FACEBOOK == type) {
            if(hasCamera) {
                switch(which) {
                    case 0:
                        listener.onSourceSelected(this, AvatarSource.CAMERA);
                        break;
        
                    case 1:
                        listener.onSourceSelected(this, AvatarSource.GALLERY);
                        break;
        
                    case 2:
                        listener.onSourceSelected(this, AvatarSource.FACEBOOK);
                        break;
        
                    default:
                        break;
                }
            } else {
                // Any position other than 0 reports Facebook.
                listener.onSourceSelected(this, which == 0 ? AvatarSource.GALLERY : AvatarSource.FACEBOOK);
            }
        } else if(Type.WITH_AUTO_GENERATION == type) {
            if(hasCamera) {
                switch(which) {
                    case 0:
                        listener.onSourceSelected(this, AvatarSource.AUTO);
                        break;
        
                    case 1:
                        listener.onSourceSelected(this, AvatarSource.CAMERA);
                        break;
        
                    case 2:
                        listener.onSourceSelected(this, AvatarSource.GALLERY);
                        break;
        
                    default:
                        break;
                }
            } else {
                // Any position other than 0 reports AUTO generation.
                listener.onSourceSelected(this, which == 0 ? AvatarSource.AUTO : AvatarSource.GALLERY);
            }
        }
    }
    
}
