/*
 * Handles content shared into the app through text, SEND or SEND_MULTIPLE intents. Each onStart
 * checks for a session. Without one, it removes any share or unsupported dialog and shows a single
 * no-session error. With one, and no dialog already up, it classifies the shared URIs by content
 * type, filters the methods by the session's group ids, and shows either a ShareByDialog with the
 * usable methods or an unsupported-content error. The chosen method arrives in
 * onSharingMethodChosen, which forwards the URIs to ShareItemsActivity; cancelling, dismissing a
 * dialog or an OK result from a started activity finishes this activity.
 */
package com.valrenex.tokknox.document;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.valrenex.tokknox.document.content.ContentType;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.ui.SimpleErrorDialog;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives content shared from other apps and lets the user choose how to share it.
 */

public class ChooseShareMethodActivity extends FragmentActivity implements ShareByDialog.OnSharingMethodChosenListener,
        SimpleErrorDialog.DismissalListener {

    private static final String TAG = "ChooseShareMethodAct";

    /**
     * Dialogs are looked up by these tags, which stops onStart from stacking duplicates when it
     * runs again after recreation or on returning to the foreground.
     */
    private static final String TAG_SHARE_BY = "ShareByDialog";
    private static final String TAG_UNSUPPORTED_CONTENT = "UnsupportedErrorDialog";
    private static final String TAG_NO_SESSION = "NoSessionErrorDialog";

    /**
     * onActivityResult uses these codes to tell the started activities apart.
     */
    private static final int REQ_CODE_CHOOSE_RECIPIENT = 1;
    private static final int REQ_CODE_SHARE_ITEMS = 2;

    @Override
    protected void onStart() {
        super.onStart();

        // The session is checked on every onStart, so losing it while the activity is in the
        // background still leads to the no-session error.
        if (Session.getCurrent() == null) {
            // No session yet!
            TokKnoxLog.i(TAG, "No current session, sharing not allowed.");
            FragmentManager fm = getSupportFragmentManager();

            // Dismiss the dialog if there is already one up there.
            ShareByDialog shareByDialog = (ShareByDialog) fm.findFragmentByTag(TAG_SHARE_BY);
            if (shareByDialog != null) {
                TokKnoxLog.i(TAG, "No current session, dismiss share by dialog");
                shareByDialog.dismiss();
            }

            // Dismiss the previous 'Unsupported' error dialog
            SimpleErrorDialog unsupportedDialog = (SimpleErrorDialog) fm.findFragmentByTag(TAG_UNSUPPORTED_CONTENT);
            if (unsupportedDialog != null) {
                TokKnoxLog.i(TAG, "No current session, dismiss previous error dialog");
                unsupportedDialog.dismiss();
            }
            // Check if a no session error dialog is already up, if not, add one up.
            SimpleErrorDialog dialog = (SimpleErrorDialog) fm.findFragmentByTag(TAG_NO_SESSION);
            // Only one no-session dialog is ever added, however many times onStart runs.
            if (dialog == null) {
                TokKnoxLog.i(TAG, "No current session, displaying error dialog");
                dialog = SimpleErrorDialog.newInstance(R.string.error_msg_share_without_session);
                dialog.show(fm, TAG_NO_SESSION);
            }
        } else {
            // Proceed only if no dialog is already up
            FragmentManager fm = getSupportFragmentManager();
            // Any dialog already showing means an earlier onStart has decided the outcome, so
            // nothing is recomputed or shown again.
            boolean proceed = true;
            SimpleErrorDialog prevDialog = (SimpleErrorDialog) fm.findFragmentByTag(TAG_UNSUPPORTED_CONTENT);
            if (prevDialog != null) {
                proceed = false;
            } else {
                prevDialog = (SimpleErrorDialog) fm.findFragmentByTag(TAG_NO_SESSION);
                if (prevDialog != null) {
                    proceed = false;
                } else {
                    ShareByDialog shareByDialog = (ShareByDialog) fm.findFragmentByTag(TAG_SHARE_BY);
                    if (shareByDialog != null) {
                        proceed = false;
                    }
                }
            }

            if (proceed) {
                // Detect which sharing methods apply to the shared content
                boolean canShareByAlbum = false, canShareByDocs = false, canShareByMessage = false;
                Intent i = getIntent();
                // The type is checked before the action, so plain-text shares go down the message
                // branch whatever the action is.
                if (StringUtils.equals(i.getType(), "text/plain")) {
                    canShareByMessage = true;
                } else if (StringUtils.equals(i.getAction(), Intent.ACTION_SEND)) {
                    Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        String contentType = ContentType.get(this, uri);
                        // Audio allows documents only, image or video allows album and documents,
                        // "doc" allows documents, and any other type allows nothing.
                        if (StringUtils.equalsIgnoreCase(contentType, "audio")) {
                            // Audio can be shared into the document folder
                            canShareByDocs = true;
                        } else if (StringUtils.equalsIgnoreCase(contentType, "image")
                                | StringUtils.equalsIgnoreCase(contentType, "video")) {
                            canShareByAlbum = canShareByDocs = true;
                        } else if (StringUtils.equalsIgnoreCase(contentType, "doc")) {
                            canShareByDocs = true;
                        }
                    }
                } else if (StringUtils.equals(i.getAction(), Intent.ACTION_SEND_MULTIPLE)) {
                    ArrayList<Parcelable> items = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    boolean containsImageOrVideo = false;
                    boolean containsAudio = false;
                    boolean containsDocument = false;
                    if (items != null && items.size() > 0) {
                        for (Parcelable p : items) {
                            // Each stream extra is cast to Uri.
                            Uri uri = (Uri) p;
                            String contentType = ContentType.get(this, uri);
                            if (StringUtils.equalsIgnoreCase(contentType, "audio")) {
                                containsAudio = true;
                            } else if (StringUtils.equalsIgnoreCase(contentType, "image")
                                    | StringUtils.equalsIgnoreCase(contentType, "video")) {
                                containsImageOrVideo = true;
                            } else if (StringUtils.equalsIgnoreCase(contentType, "doc")) {
                                containsDocument = true;
                            }
                        }

                        // Album sharing needs at least one image or video and no audio or document
                        // items. Unrecognised types do not block it, so 1 image plus 1 unknown
                        // item still allows the album, while 2 images plus 1 audio item allow
                        // documents only.
                        if (containsImageOrVideo && !containsDocument && !containsAudio) {
                            canShareByAlbum = true;
                        }
                        // Any recognised item is enough to allow documents.
                        if (containsAudio | containsImageOrVideo | containsDocument) {
                            canShareByDocs = true;
                        }
                    }
                }

                // Each method also needs its target group id; a blank id turns the method off even
                // when the content fits.
                canShareByAlbum &= StringUtils.isNotBlank(Session.getCurrent().getVideoGroupId());
                canShareByDocs &= StringUtils.isNotBlank(Session.getCurrent().getDocumentGroupId());

                // Sharing by message is disabled
                canShareByMessage = false;

                // For example, a single image with both group ids set offers album and documents;
                // with a blank video group id it offers documents only.
                if (canShareByMessage | canShareByAlbum | canShareByDocs) {
                    // Display a dialog for choosing the method for sharing
                    ShareByDialog dlg = new ShareByDialog.Builder().byMessage(canShareByMessage)
                            .byAlbum(canShareByAlbum).byDocuments(canShareByDocs).build();
                    dlg.show(getSupportFragmentManager(), TAG_SHARE_BY);
                } else {
                    // Display an 'unsupported content' error dialog
                    SimpleErrorDialog dialog = SimpleErrorDialog.newInstance(R.string
                            .error_msg_unsupported_share_intent);
                    dialog.show(getSupportFragmentManager(), TAG_UNSUPPORTED_CONTENT);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes finish on RESULT_OK, and any other result leaves this activity open.
        if (REQ_CODE_CHOOSE_RECIPIENT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Now relay the 'finish' instruction received
                finish();
            }
        } else if (REQ_CODE_SHARE_ITEMS == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Now relay the 'finish' instruction received
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSharingMethodChosen(ShareByDialog dialog, int method) {
        switch (method) {
            // Cancelling the choice ends the share flow.
            case ShareByDialog.METHOD_NONE:
                // Cancelled
                finish();
                break;

            case ShareByDialog.METHOD_MESSAGE:
                // By message
                startActivityForResult(null, REQ_CODE_CHOOSE_RECIPIENT);
                break;

            case ShareByDialog.METHOD_ALBUM:
                // Share to album of this user
                shareToRecipient(ShareByDialog.METHOD_ALBUM, Session.getCurrent()
                        .getVideoGroupId(), true);
                finish();
                break;

            case ShareByDialog.METHOD_DOCUMENT:
                // Share to documents of this user
                shareToRecipient(ShareByDialog.METHOD_DOCUMENT, Session.getCurrent()
                        .getDocumentGroupId(), true);
                finish();
                break;

            default:
                // Any method value not handled above is rejected.
                throw new UnsupportedOperationException("Unsupported sharing method of " + method);
        }
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        // Dismissing any of this activity's dialogs ends the share flow.
        finish();
    }

    private void shareToRecipient(int method, String recipientId,
                                  boolean recipientIsGroup) {
        // Launch the activity that shares the items
        Intent i = new Intent(this, ShareItemsActivity.class).putExtra("Extras.method", method)
                .putExtra("Extras.recipientId", recipientId).putExtra("Extras.recipientIsGroup", recipientIsGroup);

        // A single SEND stream is wrapped in a one-element list, so ShareItemsActivity receives a
        // list under EXTRA_STREAM for both actions.
        if (StringUtils.equals(Intent.ACTION_SEND, getIntent().getAction())) {
            ArrayList<Uri> uris = new ArrayList<Uri>(1);
            uris.add((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            i.putExtra(Intent.EXTRA_STREAM, uris);
        } else if (StringUtils.equals(Intent.ACTION_SEND_MULTIPLE, getIntent().getAction())) {
            i.putExtra(Intent.EXTRA_STREAM, getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        } else {
            // Any other action throws, because there is no stream list to forward.
            throw new UnsupportedOperationException("Unsupported intent action of " + getIntent().getAction());
        }

        // The result comes back through the REQ_CODE_SHARE_ITEMS branch of onActivityResult.
        startActivityForResult(i, REQ_CODE_SHARE_ITEMS);
    }
}
