/*
 * Supplies fragments with a root view and with whichever host callback their activity implements.
 * onCreateView inflates the layout id the subclass returns from getLayoutId, passes the root to
 * the one-argument onViewCreated hook, then returns it. onAttach keeps the attaching context in at
 * most one of three host fields, and onDetach clears all three, so the getters return null while
 * the fragment is detached.
 */
package com.drarania.mobilarian.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarania.mobilarian.MainNavigator;
import com.drarania.mobilarian.create.topic.TopicLoader;
import com.drarania.mobilarian.thread.ThreadCallbacks;

public abstract class BaseFragment extends Fragment {

    private MainNavigator hostActivity;
    private ThreadCallbacks threadHost;
    private TopicLoader topicHost;

    public BaseFragment() {}

    public void onViewCreated(View fragmentView){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // This is the one-argument hook declared above, not Fragment's two-argument onViewCreated,
        // so subclasses see the root view before onCreateView returns.
        onViewCreated(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The checks run in order and stop at the first match, so a context implementing both
        // MainNavigator and ThreadCallbacks fills only hostActivity and leaves threadHost null.
        if (context instanceof MainNavigator)
            hostActivity = (MainNavigator) context;
        else if (context instanceof ThreadCallbacks)
            threadHost = (ThreadCallbacks) context;
        else if (context instanceof TopicLoader)
            topicHost = (TopicLoader) context;
    }

    @Override
    public void onDetach() {
        hostActivity = null;
        threadHost = null;
        topicHost = null;
        super.onDetach();
    }

    protected abstract int getLayoutId();

    public MainNavigator getHostActivity() {
        return hostActivity;
    }

    public ThreadCallbacks getThreadHost() {
        return threadHost;
    }

    public TopicLoader getTopicHost() {
        return topicHost;
    }

}
