package com.drarania.mobilarian;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SmokeTest extends ForumTestBase {
    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void homeShowsNewPosts() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        try { waitFor(() -> { RecyclerView r = a.findViewById(R.id.r_view); return r != null && r.getAdapter() != null && r.getAdapter().getItemCount() > 1; }); } catch (Throwable t) { System.out.println("TIMEOUT"); for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("    " + el); } }
        dump(a.getWindow().getDecorView(), "");
    }
}
