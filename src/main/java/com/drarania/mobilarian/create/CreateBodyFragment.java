/*
 * Supplies the create_body layout to the base fragment and, once its view is built, looks up and
 * holds the content text field.
 */
package com.drarania.mobilarian.create;

import android.view.View;
import android.widget.EditText;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.BaseFragment;

public class CreateBodyFragment extends BaseFragment {

    private EditText contentInput;

    @Override
    protected int getLayoutId() {
        return R.layout.create_body;
    }

    @Override
    public void onViewCreated(final View view) {
        contentInput = (EditText) view.findViewById(R.id.et_content);
    }
}
