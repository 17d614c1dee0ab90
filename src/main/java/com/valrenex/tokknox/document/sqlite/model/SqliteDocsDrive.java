/*
 * Presents the current user's rows from a docs content URI as a drive. mount starts a CursorLoader
 * through the owning fragment's or activity's loader manager. The loader callbacks turn each
 * result cursor into a DriveContent folder tree and push it to every registered listener. A static
 * URI table supplies the loader id, so mount, onCreateLoader and onLoadFinished all map the same
 * URI to the same id. Registered media types narrow the query; folder rows fill folder nodes, and
 * doc, image, video and audio rows become items under their folder path.
 */
package com.valrenex.tokknox.document.sqlite.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.valrenex.tokknox.document.sqlite.provider.DocsContract;
import com.valrenex.tokknox.drive.model.Drive;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SqliteDocsDrive implements Drive, LoaderManager.LoaderCallbacks<Cursor>
{

	private final static String TAG = "SqliteDocsDrive";
	private String name;
	private Context context;
	private LoaderManager loaderMgr;
	private Uri contentUri;
	private List<String> mediaTypes;
	private List<DriveListener> listeners;
	/**
	 * Shared by all drives: a URI's index in this array is its loader id, so drives on the same
	 * URI get the same id. It starts with 12 slots and grows when full.
	 */
	private static Uri [] knownUris = new Uri[12];

	/**
	 *
	 * @param name Display name of the drive.
	 * @param contentUri SQL Content URI that the drive listens to for changes.
	 * @param parent Fragment whose loader manager runs the drive's loader.
	 */
	public SqliteDocsDrive(@NonNull String name, @NonNull Uri contentUri, @NonNull Fragment parent)
	{
		if (StringUtils.isBlank(name))
			throw new IllegalArgumentException("Must supply the name of the drive");

		// The fragment must already be attached, since its activity supplies the application
		// context.
		context = parent.getActivity().getApplicationContext();
		this.name = name;
		this.contentUri = contentUri;
		this.loaderMgr = parent.getLoaderManager();
	}

	/**
	 *
	 * @param name Display name of the drive.
	 * @param contentUri SQL Content URI that the drive listens to for changes.
	 * @param activity Activity whose loader manager runs the drive's loader.
	 */
	public SqliteDocsDrive(@NonNull String name, @NonNull Uri contentUri, @NonNull FragmentActivity activity)
	{
		if (StringUtils.isBlank(name))
			throw new IllegalArgumentException("Must supply the name of the drive");

		context = activity.getApplicationContext();
		this.name = name;
		this.contentUri = contentUri;
		this.loaderMgr = activity.getSupportLoaderManager();
	}

	/**
	 * Returns the index of uri in knownUris, claiming the first empty slot if the uri is new; e.g.
	 * with slots 0 and 1 taken by other URIs, a new URI gets id 2, and the same URI gets 2 again
	 * later.
	 */
	private static int getLoaderId(@NonNull Uri uri)
	{
		int result = -1;

		int i = 0;
		int len = knownUris.length;
		// Slots fill from the front and are never cleared, so the first null marks the end of the
		// known URIs and the scan stops there.
		while (-1 == result && i < len)
		{
			if (null == knownUris[i])
			{
				result = i;
				knownUris[i] = uri;
			}
			else if (knownUris[i].equals(uri))
				result = i;
			else
				i++;
		}

		// If knownUris needs to grow, then knownUris[i] will be null.
		if (-1 == result)
		{
			// With all 12 slots full, i has reached 12, so the array grows to 24 and the uri takes
			// slot 12.
			knownUris = Arrays.copyOf(knownUris, len += 12);
			result = i;
			knownUris[i] = uri;
		}

		return result;
	}

	/**
	 * @param mediaType Allowed value are the types of drive items in the docs database.
	 */
	public void addMediaType(@NonNull String mediaType)
	{
		// The list is created on first use and ignores duplicates; with no types added, the query
		// does not filter by type.
		if (null == mediaTypes)
			mediaTypes = new LinkedList<String>();

		if (!mediaTypes.contains(mediaType))
			mediaTypes.add(mediaType);
	}

	@Override
	public void addListener(@NonNull DriveListener listener)
	{
		// Duplicates are ignored, so each listener is called once per load.
		if (null == listeners)
			listeners = new LinkedList<DriveListener>();

		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull DriveListener listener)
	{
		if (null != listeners)
			listeners.remove(listener);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public void mount()
	{
		// Uses the id tied to this drive's URI; results come back to this drive in onLoadFinished.
		loaderMgr.initLoader(getLoaderId(contentUri), null, this);
	}

	/**
	 * New data arrives when the CursorLoader re-runs its query after the provider notifies the
	 * cursor's URI, so there is nothing to do here.
	 */
	@Override
	public void refresh()
	{
		// do nothing.
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Looking up contentUri again yields the id it got in mount, so any other id belongs to a
		// loader this drive does not own.
		if (getLoaderId(contentUri) != id)
			throw new UnsupportedOperationException("Unknown loader ID of " + id);

		// Select the current user's items, limited to the registered media types if any, newest first.
		StringBuilder selection = new StringBuilder();
		List<String> selectionArgs = new LinkedList<String>();
		selection.append(DocsContract.BaseDocument.USER_ID).append(" = ?");
		selectionArgs.add(String.valueOf(Session.getCurrent().getUserId()));

		if (null != mediaTypes && mediaTypes.size() > 0)
		{
			selection.append(" AND ");
			selection.append(DocsContract.BaseDocument.MEDIA_TYPE).append(" IN (");
			for (String mediaType : mediaTypes)
			{
				selection.append("?,");
				selectionArgs.add(mediaType);
			}
			// Drops the trailing comma; e.g. two types give the selection "userId = ? AND
			// mediatype IN (?,?)".
			selection.delete(selection.length() - 1, selection.length());
			selection.append(')');
		}

		// A null projection returns all columns, and rows are sorted by creation time, newest
		// first.
		return new CursorLoader(context, contentUri, null, selection.toString(), selectionArgs.toArray(new String[0]), DocsContract.BaseDocument.CREATED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		if (getLoaderId(contentUri) != loader.getId())
			throw new UnsupportedOperationException("Unknown loader ID of " + loader.getId());

		// With no listeners nothing is built; the cursor belongs to the loader and is not closed
		// here.
		if (null == listeners || 0 == listeners.size())
			return;

		DriveContent driveContent = DriveContent.create();

		if (null != data && data.moveToFirst())
		{
			// Every item is given the current user as creator, matching the userId filter of the
			// query.
			String myId = Session.getCurrent().getUserId();
			int nameCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument.NAME);
			int folderCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument.FOLDER);
			int typeCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument.MEDIA_TYPE);
			int idCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument._ID);
			int tbnUrlCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument.PREVIEW_URI);
			int createdCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument.CREATED);
			int uriCol = data.getColumnIndexOrThrow(DocsContract.BaseDocument.URI);

			do
			{
				String type = data.getString(typeCol);
				// Folder rows match case-insensitively and fill in the node that buildFolder
				// returns for their path. Without a path there is no node to fill, so the row is
				// logged and skipped.
				if (StringUtils.equalsIgnoreCase("folder", type))
				{
					String path = data.getString(folderCol);
					if (StringUtils.isNotBlank(path))
					{
						Tree.Node<DriveItem> node = driveContent.buildFolder(path, myId);
						DriveItem folder = node.getData();
						folder.setId(String.valueOf(data.getLong(idCol)));
						folder.setType(type);
						folder.setCreationTime(new DateTime(data.getLong(createdCol)));
					}
					else
					{
						TokKnoxLog.e(TAG, "Skipped a %s item which does not have a folder path set in %s database column.", type, DocsContract.BaseDocument.FOLDER);
					}
				}
				else if (StringUtils.equalsIgnoreCase("doc", type) ||
					StringUtils.equalsIgnoreCase("image", type) ||
					StringUtils.equalsIgnoreCase("video", type) ||
					StringUtils.equalsIgnoreCase("audio", type))
				{
					String path = data.getString(folderCol);
					// Media rows with no folder path go under the root "/".
					if (StringUtils.isBlank(path))
						path = "/";

					String name = data.getString(nameCol);
					DriveItem item = new DriveItem();
					// A blank name leaves the item's display name unset.
					if (StringUtils.isNotBlank(name))
						item.setDisplayName(name);
					item.setUri(Uri.parse(data.getString(uriCol)));
					item.setCreatorId(myId);
					item.setId(String.valueOf(data.getLong(idCol)));
					item.setType(type);
					item.setCreationTime(new DateTime(data.getLong(createdCol)));

					String thumbnailUri = data.getString(tbnUrlCol);
					if (StringUtils.isNotBlank(thumbnailUri))
						item.setPreviewUri(Uri.parse(thumbnailUri));

					// The item is attached as a child of the node for its folder path.
					Tree.Node<DriveItem> parent = driveContent.buildFolder(path, myId);
					Tree.Node<DriveItem> node = new Tree.Node<>(item);
					parent.addChild(node);
				}
				else
					TokKnoxLog.w(TAG, "Ignored unrecognized media type of %s with database ID %d.", type, data.getLong(idCol));

			} while (data.moveToNext());
		}

		// Notify drive listeners that the drive content is ready.
		for (DriveListener listener : listeners)
			listener.onDriveRefreshed(this, driveContent);
	}

	/**
	 * After a reset the old cursor can no longer be used, so each listener receives a fresh empty
	 * content in place of the old tree.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if (null == listeners || 0 == listeners.size())
			return;

		// Notify drive listeners that the drive content is now empty.
		for (DriveListener listener : listeners)
			listener.onDriveRefreshed(this, DriveContent.create());
	}
}
