/*
 * Inserts a batch of alerts into the local Feeds table as a RoboSpice request and returns how many
 * rows were written. Each alert becomes one row holding its id, org id, group id, creation time in
 * epoch milliseconds and its Gson JSON form. All inserts share one transaction, so a thrown error
 * rolls back the whole batch.
 */
package com.valrenex.firsttouch.alerts.robospice.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.tokknox.gson.GsonFactory;

import java.util.List;

public class SaveAlertsToCacheRequest extends SpiceRequest<Integer> {
	private Context context;
	private List<Alert> messages;

	public SaveAlertsToCacheRequest(@NonNull Context context, @NonNull List<Alert> messages) {
		super(Integer.class);
		this.context = context.getApplicationContext();
		this.messages = new AlertsList(messages);
	}

	@Override
	public Integer loadDataFromNetwork() throws Exception {
		// An empty list returns 0 without opening the database.
		Integer numSaved = 0;

		if (!messages.isEmpty()) {
			SQLiteDatabase db = FeedsSQLiteHelper.getInstance(context)
					.getWritableDatabase();

			// Compile the statement
			String sql = String.format("INSERT INTO %s(%s, %s, %s, %s, %s) VALUES(?, ?, ?, ?, ?)", 
					"Feeds",
					"MessageId",
					"OrgId",
					"GroupId",
					"CreatedTime",
					"JsonMessage");
			SQLiteStatement statement = db.compileStatement(sql);
			long rowId;
			Gson gson = GsonFactory.obtain();

			// Do the inserts
			db.beginTransaction();
			try {
				for (Alert alert : messages) {
					// The one compiled statement is reused for every alert, so the previous
					// bindings are cleared before the next five are bound.
					statement.clearBindings();
					statement.bindString(1, alert.getId());
					statement.bindString(2, alert.getOrgId());
					statement.bindString(3, alert.getAlertGroupId());
					statement.bindLong(4, alert.getCreationTime().getMillis());
					statement.bindString(5, gson.toJson(alert));
					rowId = statement.executeInsert();
					// executeInsert reports a failed insert as -1, so only rows actually written
					// are counted.
					if (-1 != rowId) {
						++numSaved;
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
				// Rethrowing skips setTransactionSuccessful, so endTransaction rolls the batch
				// back and RoboSpice sees the request fail.
				throw ex;
			} finally {
				db.endTransaction();
			}
		}

		return numSaved;
	}
}
