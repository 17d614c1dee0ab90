package com.valrenex.firsttouch.contacts.group.update;

import android.os.Bundle;

import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.contacts.IntentBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers the edit intent of a group (ACTION_EDIT on firsttouch://&lt;package&gt;/groups/&lt;id&gt;,
 * see IntentBuilder.createEditGroupIntent) with an UpdateGroupFragment. The fragment finishes it
 * with RESULT_OK once the group is updated.
 */
public class UpdateGroupActivity extends TokKnoxInjectedActivity {

    private static final String FRAGMENT_TAG_CONTENT = "ContentFrag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);
        setTitle(R.string.activity_update_group_title);

        String groupId = new IntentBuilder(this).getGroupId(getIntent());
        if (StringUtils.isBlank(groupId)) {
            throw new UnsupportedOperationException("Group ID absent in intent data");
        }

        // After recreation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, UpdateGroupFragment.newInstance(groupId), FRAGMENT_TAG_CONTENT)
                    .commit();
        }
    }
}
