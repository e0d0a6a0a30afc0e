package com.belrito.android.common.adapters;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pages of the main screen's pager, one fragment per tab tag ("contacts", "call", "im", "history",
 * "rooms"), in the order the tabs are added. The tab layout's tabs carry the same tags.
 */
public class TabsAdapter extends FragmentPagerAdapter
{

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final TabLayout tabLayout;
    private final ViewPager viewPager;

    private final LinkedHashMap<String, Class<?>> tabs = new LinkedHashMap<String, Class<?>>();
    private final ArrayList<String> tags = new ArrayList<String>();
    private final HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

    private String initialTab;

    public TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager viewPager)
    {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        // Swiping the pager selects the matching tab; selecting a tab moves the pager through
        // setCurrentItem.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    public final void addTab(String tag, Class<?> fragmentClass)
    {
        tabs.put(tag, fragmentClass);
        tags.add(tag);
    }

    public final Map<String, Class<?>> getTabs()
    {
        return tabs;
    }

    @Override
    public int getCount()
    {
        return tags.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        return Fragment.instantiate(activity, tabs.get(tags.get(position)).getName());
    }

    /**
     * Pages are told apart by their tag, so a rebuilt tab set never reuses another tab's fragment.
     */
    @Override
    public long getItemId(int position)
    {
        return tags.get(position).hashCode();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(tags.get(position), fragment);
        return fragment;
    }

    /**
     * @return the fragment of the tab, or null while its page has not been made
     */
    public final Fragment getFragment(String tag)
    {
        return fragments.get(tag);
    }

    public final Fragment getFragmentAt(int position)
    {
        return position >= 0 && position < tags.size() ? fragments.get(tags.get(position)) : null;
    }

    public final TabLayout.Tab getTab(String tag)
    {
        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tag.equals(tab.getTag()))
            {
                return tab;
            }
        }
        return null;
    }

    public final void selectTab(String tag)
    {
        TabLayout.Tab tab = getTab(tag);
        if (tab != null)
        {
            tab.select();
        }
    }

    public final void setCurrentItem(int position)
    {
        viewPager.setCurrentItem(position);
    }

    /**
     * The tab selected when notifyTabsChanged sets up the pager; null or an absent tag selects the
     * first tab.
     */
    public final void setInitialTab(String tag)
    {
        initialTab = tag;
    }

    public final void notifyTabsChanged()
    {
        viewPager.setAdapter(this);
        int position = initialTab == null ? -1 : tags.indexOf(initialTab);
        if (position < 0)
        {
            position = 0;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null)
        {
            tab.select();
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * Removes this adapter's pages from the fragment manager before the tabs are rebuilt. The tags
     * and fragments stay known, so the old tabs can still be cleaned up.
     */
    public final void clear()
    {
        if (!fragments.isEmpty())
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments.values())
            {
                transaction.remove(fragment);
            }
            transaction.commitNowAllowingStateLoss();
        }
    }
}
