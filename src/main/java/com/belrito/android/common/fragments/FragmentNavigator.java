package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belrito.android.util.PausableHandler;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

/** Handles the backstack for fragments */
public final class FragmentNavigator {

    /** The {@link FragmentManager} */
    private FragmentManager fragmentManager;

    /**
     * Ordered fragment tags, with the top at the end. pushTag keeps each tag at most once.
     */
    private ArrayList<String> tagStack;

    /**
     * Container into which all new fragments are added.
     */
    private int rightPanelId;

    private int popMessage = 1;
    /**
     * Pops go through this handler, so a pop requested while paused is queued and runs after
     * resume.
     */
    private PausableHandler popHandler = new PausableHandler() {

        @Override
        protected boolean shouldQueue(Message msg) {
            // we should queue the message if the handler is paused
            return true;
        }

        @Override
        protected void processMessage(Message msg) {

            if (popMessage == msg.what) {
                Fragment frag = topFragment();
                if (frag != null || !tagStack.isEmpty()) {
                    // The tag is dropped before looking up the new top, so the next topFragment
                    // call returns the fragment beneath.
                    if (!tagStack.isEmpty()) {
                        // pop the last fragment tag
                        tagStack.remove(tagStack.size() - 1);
                    }
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (frag != null) {
                        transaction.hide(frag);
                    }
                    frag = topFragment();
                    // Shows the fragment area when a fragment remains, and the main view when the
                    // stack is empty.
                    if (frag != null) {
                        transaction.show(frag);
                        if (toggleViews) {
                            mainView.setVisibility(View.GONE);
                            fragmentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (toggleViews) {
                            mainView.setVisibility(View.VISIBLE);
                            fragmentView.setVisibility(View.GONE);
                        }
                    }

                    // The removal and the show of the fragment beneath go into the same
                    // transaction object.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    };

    private boolean toggleViews;

    private View fragmentView;

    private View mainView;

    /**
     * Constructor.
     * 
     * @param fm
     *            the {@link FragmentManager}
     * @param mainView
     *            the main content area of the main window
     * @param fragmentView
     *            the view ot contain the fragments to navigate
     * @param toggleViews
     *            if TRUE mainView is toggle between View.GONE and View.VISIBLE when adding/removing fragments based on if there is
     *            a fragment in the stack.
     */
    public FragmentNavigator(FragmentManager fm, View mainView, View fragmentView, boolean toggleViews) {
        this.fragmentManager = fm;
        this.tagStack = new ArrayList<String>();
        this.rightPanelId = R.id.right_panel;
        this.mainView = mainView;
        this.fragmentView = fragmentView;
        this.toggleViews = toggleViews;
    }

    /** Pause handler. If pause then messages will be queued instead of removeQueued */
    public void pause() {
        popHandler.pause();
    }
    
    /** Resume handler */
    public void resume() {
        popHandler.resume();
    }

    private void pushTag(String t) {
        // Moves an existing tag to the top instead of duplicating it. For example, [A, B, C]
        // pushed with A becomes [B, C, A].
        tagStack.remove(t);
        tagStack.add(t);
        // The contact chooser never hides the main view.
        if (toggleViews && !"CONTACT_CHOOSER_FRAGMENT_TAG".equals(t)) {
            mainView.setVisibility(View.GONE);
            fragmentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add the fragment, if a fragment for that tag doesn't exist then instantiate it and commit the transaction. Otherwise the
     * existing one is reused.
     * 
     * @param fragmentTag
     *            the tag
     * @return the existing or new Fragment with that tag in the stack
     */
    public Fragment addFragment(String fragmentTag) {
        return addFragment(fragmentTag, (Bundle) null);
    }

    /**
     * Add the fragment, if a fragment for that tag doesn't exist then instantiate it and commit the transaction. Otherwise the
     * existing one is reused.
     * 
     * @param fragmentTag
     *            the tag
     * @param arguments
     *            the fragment arguments
     * @return the existing or new Fragment with that tag in the stack
     */
    public Fragment addFragment(String fragmentTag, Bundle arguments) {
        // Unknown tags other than the communication tag create a WelcomeFragment. Arguments are
        // applied only to a newly created fragment, so a reused one keeps its old arguments.
        hideCurrent();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment == null) {
            if (fragmentTag.equals("COMMUNICATION_FRAGMENT_TAG")) {
                fragment = new CommunicationFragment();
            } else {
                fragment = new WelcomeFragment();
            }
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            transaction.add(rightPanelId, fragment, fragmentTag);
        } else {
            transaction.show(fragment);
        }
        transaction.commitAllowingStateLoss();

        // Runs after hideCurrent has shown the main view, switching back to the fragment area.
        pushTag(fragmentTag);
        return fragment;
    }

    /**
     * Add the fragment and frag tag to the stack
     * 
     * @param fragmentTag
     *            the tag
     * @param fragment
     *            the fragment
     * @return the Fragment
     */
    public Fragment addFragment(String fragmentTag, Fragment fragment) {
        // Always adds the given fragment, without checking whether one with this tag already
        // exists.
        hideCurrent();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(rightPanelId, fragment, fragmentTag);
        transaction.commitAllowingStateLoss();

        pushTag(fragmentTag);
        return fragment;
    }

    /** Hide the current fragment, if any, and show the main view when toggling views */
    public void hideCurrent() {
        // Hides the top fragment but leaves its tag on the stack.
        if (toggleViews) {
            mainView.setVisibility(View.VISIBLE);
            fragmentView.setVisibility(View.GONE);
        }
        Fragment frag = topFragment();
        if (frag != null) {
            fragmentManager.beginTransaction().hide(frag).commitAllowingStateLoss();
        }
    }

    /**
     * Pops the topmost fragment off the stack
     * 
     * @return TRUE if somethng popped else FALSE if fragment stack empty or the welcome fragment is on top
     */
    public boolean pop() {
        boolean r = false;

        // The welcome fragment is never popped. The pop is asynchronous, so this returns true
        // before the stack changes, and a paused handler delays it further.
        if (!tagStack.isEmpty() && !isTop("WELCOME_FRAGMENT_TAG")) {
            popHandler.sendEmptyMessage(popMessage);
            r = true;
        }

        return r;
    }

    /**
     * Returns true if this fragment is currently at the top of stack FALSE indicates that another fragment has been pushed on top
     * or this fragment is no longer in the stack.
     * 
     * @param fragmentTag
     *            the tag
     * @return TRUE if top fragment is same as given tag else return FALSE
     */
    public boolean isTop(String fragmentTag) {
        boolean r = false;

        // An empty stack is never top.
        if (!tagStack.isEmpty()) {
            String t = tagStack.get(tagStack.size() - 1);
            r = fragmentTag.equals(t);
        }

        return r;
    }

    /** @return TRUE if back navigation is possible else FALSE if fragment stack empty */
    public boolean canGoBack() {
        boolean r = false;

        if (!tagStack.isEmpty() && !isTop("WELCOME_FRAGMENT_TAG")) {
            r = true;
        }
        return r;
    }

    /**
     * Call after a given fragment is removed. If that fragment is the top of the stack it's popped, otherwise it's only removed
     * from the stack.
     * 
     * @param fragmentTag
     *            the tag
     */
    public void removeTag(String fragmentTag) {
        // The top tag goes through the async pop, which also hides its fragment and shows the one
        // beneath. Lower tags are dropped immediately without touching their fragments.
        if (isTop(fragmentTag)) {
            pop();
        } else {
            tagStack.remove(fragmentTag);
        }
    }

    /**
     * Returns null when the stack is empty or no fragment has the top tag.
     */
    private Fragment topFragment() {
        Fragment frag = null;
        if (!tagStack.isEmpty()) {
            String t = tagStack.get(tagStack.size() - 1);
            frag = findFragment(t);
        }
        return frag;
    }

    /**
     * Find a fragment by given tag.
     * 
     * @param fragmentTag
     *            the tag
     * @return the {@link Fragment} associated with given tag
     */
    public Fragment findFragment(String fragmentTag) {
        return fragmentManager.findFragmentByTag(fragmentTag);
    }

    /**
     * Test given fragment tag exists on stack
     * 
     * @param fragmentTag
     *            the fragment tag
     * @return TRUE if given tag is in current stack
     */
    public boolean hasFragment(String fragmentTag) {
        // Checks the fragment manager, not tagStack. A tag removed from the stack can still report
        // true.
        return findFragment(fragmentTag) != null;
    }

}
