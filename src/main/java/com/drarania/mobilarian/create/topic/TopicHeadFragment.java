/*
 * First page of topic creation: supplies the create_topic_head layout, looks up the title, tags
 * and two link checkboxes once the view exists, then asks the host, through getTopicHost, to load
 * the form. The host later fills the title through setTitle, which works only after onViewCreated
 * has set titleInput.
 */
package com.drarania.mobilarian.create.topic;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.BaseFragment;

public class TopicHeadFragment extends BaseFragment {
    private EditText titleInput;
    private EditText tagsInput;
    private CheckBox parseLinkBox;
    private CheckBox disableLinkBox;

    @Override
    protected int getLayoutId() {
        return R.layout.create_topic_head;
    }

    @Override
    public void onViewCreated(final View view) {
        titleInput = (EditText) view.findViewById(R.id.et_title);
        tagsInput = (EditText) view.findViewById(R.id.et_tags);
        parseLinkBox = (CheckBox) view.findViewById(R.id.cb_parse_link);
        disableLinkBox = (CheckBox) view.findViewById(R.id.cb_disable_link);

        getTopicHost().loadTopic();
    }

    public void setTitle(final String title) {
        titleInput.setText(title);
    }
}
