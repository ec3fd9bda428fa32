/*
 * Login screen with two tabs in a pager: username and password, or user and session values.
 * Subclasses supply three layout ids and override onCredentials or onSession to perform the login;
 * onReady runs at the very end of onCreate. A click on the login button uses the selected tab to
 * fetch the live page fragment from the adapter's weak cache and checks that both fields are
 * non-empty. If they are, it disables the button and shows the tint before calling the matching
 * hook. showError reverses that loading state, so a subclass must call it or setLoading(false)
 * when a login attempt fails.
 */
package com.drarania.mobilarian.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarania.mobilarian.R;

import java.lang.ref.WeakReference;

public abstract class LoginActivity extends AppCompatActivity {

    private LoginPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View tintView;
    private TextView warningView;
    private Button loginButton;

    protected abstract int getLayoutId();
    protected abstract int getUsernameLayoutId();
    protected abstract int getSessionLayoutId();

    public void onReady(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        pagerAdapter = new LoginPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // With only two pages, this keeps both fragments created, so getFragment can find either
        // one whichever tab is showing.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.detail_tabs);
        // Listeners in both directions keep the tab index equal to the pager position, and the
        // click handler relies on that to pick the fragment.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        tintView = findViewById(R.id.tint);
        warningView = findViewById(R.id.et_warning);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 must be UsernamePasswordFragment and position 1 UserSessionFragment,
                // matching getItem, otherwise the casts below fail.
                int currentTabId = tabLayout.getSelectedTabPosition();

                if (currentTabId == 0)
                    submitUsername((UsernamePasswordFragment) pagerAdapter.getFragment(currentTabId));
                else if (currentTabId == 1)
                    submitSession((UserSessionFragment) pagerAdapter.getFragment(currentTabId));
            }
        });

        onReady();
    }

    private void submitUsername(UsernamePasswordFragment fragment){
        String user, pass;
        user = fragment.getUsername();
        pass = fragment.getPassword();

        // Only an exact empty string is rejected, so whitespace-only input passes and reaches the
        // hook.
        if (!user.equals("") && !pass.equals("")){
            setLoading(true);
            onCredentials(user, pass);
        }
        else {
            // An empty username takes priority: with both fields empty the message is "Invalid
            // username". With user "bob" and an empty password, the message stays "Invalid
            // password".
            String message = "Invalid password";
            if (user.equals(""))
                message = "Invalid username";
            else if (!pass.equals(""))
                return;

            showError(message);
        }
    }

    private void submitSession(UserSessionFragment fragment){
        String user, session;
        user = fragment.getUser();
        session = fragment.getSession();

        // Uses the same rule as submitUsername: an empty user gives "Invalid xf_user" even when
        // the session is also empty, and otherwise an empty session gives "Invalid xf_session".
        if (!user.equals("") && !session.equals("")){
            setLoading(true);
            onSession(user, session);
        }
        else {
            String message = "Invalid xf_session";
            if (user.equals(""))
                message = "Invalid xf_user";
            else if (!session.equals(""))
                return;

            showError(message);
        }
    }

    /**
     * The loading state is already on when this runs. The default does nothing, so without an
     * override the button stays disabled and the tint stays visible.
     */
    public void onCredentials(String username, String password) {}

    public void onSession(String user, String session) {}

    /**
     * The warning stays visible after it is shown, because nothing in this class hides it again.
     */
    public void showError(String message) {
        warningView.setText(message);
        warningView.setVisibility(View.VISIBLE);
        setLoading(false);
    }

    /**
     * A true value disables the button and shows the tint over the form, so a second submit can't
     * start while one is running.
     */
    public void setLoading(boolean onOff) {
        loginButton.setEnabled(!onOff);
        tintView.setVisibility(onOff ? View.VISIBLE : View.GONE);
    }

    /**
     * The layout id travels in the arguments Bundle rather than a constructor, because a recreated
     * fragment is built with the no-argument constructor and gets only its saved arguments back.
     */
    public static class UsernamePasswordFragment extends Fragment {
        private EditText usernameField;
        private EditText passwordField;

        public UsernamePasswordFragment() {}

        public static UsernamePasswordFragment newInstance(int layoutId) {
            UsernamePasswordFragment instance = new UsernamePasswordFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(ExtraKeys.LAYOUT_KEY, layoutId);
            instance.setArguments(arguments);
            return instance;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // getArguments is non-null only when the fragment was created through newInstance.
            int layoutId = getArguments().getInt(ExtraKeys.LAYOUT_KEY);
            View rootView = inflater.inflate(layoutId, container, false);

            // The supplied layout must contain et_username and et_password. The getters below work
            // only after onCreateView has assigned these fields.
            usernameField = rootView.findViewById(R.id.et_username);
            passwordField = rootView.findViewById(R.id.et_password);
            return rootView;
        }

        public String getUsername(){
            return usernameField.getText().toString();
        }

        public String getPassword(){
            return passwordField.getText().toString();
        }
    }

    /**
     * Works like UsernamePasswordFragment, but its layout must contain et_user and et_session.
     */
    public static class UserSessionFragment extends Fragment {
        private EditText userField;
        private EditText sessionField;

        public UserSessionFragment() {}

        public static UserSessionFragment newInstance(int layoutId) {
            UserSessionFragment instance = new UserSessionFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(ExtraKeys.LAYOUT_KEY, layoutId);
            instance.setArguments(arguments);
            return instance;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int layoutId = getArguments().getInt(ExtraKeys.LAYOUT_KEY);
            View rootView = inflater.inflate(layoutId, container, false);

            userField = rootView.findViewById(R.id.et_user);
            sessionField = rootView.findViewById(R.id.et_session);
            return rootView;
        }

        public String getUser(){
            return userField.getText().toString();
        }

        public String getSession(){
            return sessionField.getText().toString();
        }
    }

    public class LoginPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let the cache avoid keeping fragments alive once the FragmentManager
         * drops them.
         */
        private final SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();

        public LoginPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any position other than 0 or 1 yields null, but getCount limits the pager to those two
         * positions.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (position == 0)
                fragment = UsernamePasswordFragment.newInstance(getUsernameLayoutId());
            else if (position == 1)
                fragment = UserSessionFragment.newInstance(getSessionLayoutId());

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Caching here, rather than in getItem, also records fragments restored from saved
            // state, because the superclass returns those without calling getItem.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragmentCache.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed so getFragment returns null for a page whose fragment has been
            // torn down.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Returns null if the page was never instantiated, was destroyed, or its fragment has been
         * garbage-collected.
         */
        public Fragment getFragment(int position) {
            WeakReference<Fragment> fragmentWeakReference = fragmentCache.get(position);
            if (fragmentWeakReference != null) {
                return fragmentWeakReference.get();
            }
            else {
                return null;
            }
        }
    }
}
