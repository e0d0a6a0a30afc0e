package com.belrito.android.common.adapters;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Pages of the main screen's tabs. Each tab is keyed by its tag ("contacts", "call", "im",
 * "history", "rooms"); the TabLayout holds the tabs themselves (their tag is the same key) and the
 * ViewPager shows one fragment per tab, in the order the tabs were added.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final FragmentActivity activity;
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final LinkedHashMap<String, Class<?>> tabs = new LinkedHashMap<String, Class<?>>();
    private final ArrayList<String> tags = new ArrayList<String>();
    private final HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();
    private String initialTab;

    public TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public final void addTab(String tag, Class<?> fragmentClass) {
        tabs.put(tag, fragmentClass);
        tags.add(tag);
    }

    public final LinkedHashMap<String, Class<?>> getTabs() {
        return tabs;
    }

    /** The tab of the TabLayout whose tag is the given key, or null. */
    public final TabLayout.Tab getTab(String tag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tag != null && tag.equals(tab.getTag())) {
                return tab;
            }
        }
        return null;
    }

    /** The fragment of the tab, once the pager has created it; otherwise null. */
    public final Fragment getFragment(String tag) {
        Fragment fragment = fragments.get(tag);
        if (fragment == null && tags.contains(tag)) {
            fragment = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + getItemId(tags.indexOf(tag)));
        }
        return fragment;
    }

    public final Fragment getFragmentAt(int position) {
        if (position < 0 || position >= tags.size()) {
            return null;
        }
        return getFragment(tags.get(position));
    }

    public final void selectTab(String tag) {
        TabLayout.Tab tab = getTab(tag);
        if (tab != null) {
            tab.select();
        }
    }

    public final void setCurrentItem(int position) {
        if (viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position, false);
        }
    }

    /** The tab to show once the tabs are set up (notifyTabsChanged). */
    public final void setInitialTab(String tag) {
        initialTab = tag;
    }

    /** Shows the pages of the added tabs and selects the initial tab. */
    public final void notifyTabsChanged() {
        notifyDataSetChanged();
        int position = initialTab != null ? tags.indexOf(initialTab) : -1;
        if (position < 0) {
            position = 0;
        }
        if (position < tags.size()) {
            TabLayout.Tab tab = getTab(tags.get(position));
            if (tab != null) {
                tab.select();
            }
            setCurrentItem(position);
        }
    }

    /** Forgets every tab; the pager stops showing them. */
    public final void clear() {
        viewPager.removeOnPageChangeListener(this);
        tabs.clear();
        tags.clear();
        fragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(activity, tabs.get(tags.get(position)).getName());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(tags.get(position), fragment);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // The page's fragment is found again by its tag, whatever its position in this setup.
        return tags.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = -1;
        for (int i = 0; i < tags.size(); i++) {
            if (fragments.get(tags.get(i)) == object) {
                position = i;
            }
        }
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe selects the matching tab; the tab's listener then tells the fragment.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
