package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.pages.PagesListener;
import com.belrito.android.common.screensharing.ScreenSharingFragment;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Pages of the communication screen, in the order chat, call (VoIP or XSI), sharing. Pages come
 * and go with the chat, the call and the shared screen; the listener hears of each.
 */
final class CommunicationPagerAdapter extends PagerAdapter {

  private final FragmentManager fragmentManager;
  private FragmentTransaction transaction;
  private final ViewPager pager;
  private final PagesListener listener;
  private final ArrayList<Fragment> pages = new ArrayList<Fragment>();
  private AbstractChatFragment chatFragment;
  private CallFragment callFragment;
  private InCallFragment xsiCallFragment;
  private ScreenSharingFragment sharingFragment;
  /** The page shown after the next setChat: true the call page, false the chat page. */
  private boolean focusCall = true;

  CommunicationPagerAdapter(FragmentManager fragmentManager, ViewPager pager, PagesListener listener) {
    this.fragmentManager = fragmentManager;
    this.pager = pager;
    this.listener = listener;
    pager.setOffscreenPageLimit(3);
    pager.setAdapter(this);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment page = pages.get(position);
    if (!page.isAdded()) {
      if (transaction == null) {
        transaction = fragmentManager.beginTransaction();
      }
      transaction.add(container.getId(), page);
    }
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Pages stay added while they are pages; a removed page leaves the fragment manager.
    if (!pages.contains(object)) {
      if (transaction == null) {
        transaction = fragmentManager.beginTransaction();
      }
      transaction.remove((Fragment) object);
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    if (transaction != null) {
      transaction.commitNowAllowingStateLoss();
      transaction = null;
    }
  }

  /** The chat page has the focus (marks its chat read) while it is the page on screen. */
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    boolean onScreen = object == chatFragment && container.isShown();
    if (chatFragment != null && chatFragment.isOnFocus() != onScreen) {
      chatFragment.setOnFocus(onScreen);
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  @Override
  public int getItemPosition(Object object) {
    int index = pages.indexOf(object);
    return index < 0 ? PagerAdapter.POSITION_NONE : index;
  }

  final int getPageCount() {
    return pages.size();
  }

  final Fragment getFragmentAt(int index) {
    return index >= 0 && index < pages.size() ? pages.get(index) : null;
  }

  final int indexOf(Fragment fragment) {
    return pages.indexOf(fragment);
  }

  final Fragment getCurrentFragment() {
    return getFragmentAt(pager.getCurrentItem());
  }

  final AbstractChatFragment getChatFragment() {
    return chatFragment;
  }

  final CallFragment getCallFragment() {
    return callFragment;
  }

  final InCallFragment getXsiCallFragment() {
    return xsiCallFragment;
  }

  final ScreenSharingFragment getSharingFragment() {
    return sharingFragment;
  }

  final void focusCallPage() {
    focusCall = true;
  }

  final void focusChatPage() {
    focusCall = false;
  }

  /** Removes every page. */
  final void resetPages() {
    for (Fragment page : new ArrayList<Fragment>(pages)) {
      removePage(page);
    }
  }

  /**
   * Shows the chat's page and, with a call, the call's page; the call page comes first unless
   * focusChatPage was asked for.
   */
  final void setChat(ChatBean chatBean, Call call) {
    if (chatBean != null && (chatFragment == null || chatFragment.getChatBean() == null
        || !chatBean.getUri().equals(chatFragment.getChatBean().getUri()))) {
      if (chatFragment != null) {
        removePage(chatFragment);
      }
      Bundle args = new Bundle();
      args.putString("com.belrito.android.common.activity.SESSION_ID_EXTRA", chatBean.getUri());
      chatFragment = chatBean instanceof GroupChatBean ? new GroupChatFragment() : new SingleChatFragment();
      chatFragment.setArguments(args);
      addPage(chatFragment, 0);
    }
    if (call != null && callFragment == null) {
      callFragment = new CallFragment();
      addPage(callFragment, chatFragment != null && pages.contains(chatFragment) ? 1 : 0);
    }
    Fragment focus = call != null && focusCall ? callFragment : chatFragment;
    if (focus != null) {
      pager.setCurrentItem(pages.indexOf(focus), false);
    }
  }

  /** Drops the chat page when it shows the chat. */
  final void removeChat(ChatBean chatBean) {
    if (chatFragment != null && chatBean != null && chatFragment.getChatBean() != null
        && chatBean.getUri().equals(chatFragment.getChatBean().getUri())) {
      removePage(chatFragment);
    }
  }

  /** Drops the call pages once no call is left for them. */
  final void removeEndedCallPages() {
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    if (callFragment != null && app.getCallController().getCurrentCall() == null) {
      removePage(callFragment);
      callFragment = null;
    }
    if (xsiCallFragment != null && !app.getCallController().hasBackgroundXsiCalls()) {
      removePage(xsiCallFragment);
      xsiCallFragment = null;
    }
  }

  /** Shows the XSI call page. */
  final void showDefaultPage() {
    if (xsiCallFragment == null) {
      xsiCallFragment = new InCallFragment();
      addPage(xsiCallFragment, pages.size());
    }
    pager.setCurrentItem(pages.indexOf(xsiCallFragment), false);
  }

  /** Shows the chat (and call) pages and then the sharing page of the chat. */
  final void showSharing(final ChatBean chatBean, Call call, final IUssCallbacksListener screenSharingListener) {
    setChat(chatBean, call);
    if (sharingFragment == null) {
      sharingFragment = new ScreenSharingFragment();
      addPage(sharingFragment, pages.size());
    }
    pager.setCurrentItem(pages.indexOf(sharingFragment), false);
    final ScreenSharingFragment sharing = sharingFragment;
    // The page's view exists once the pager has laid it out.
    pager.post(new Runnable() {
      @Override
      public void run() {
        if (sharing.getView() != null) {
          sharing.showSharing(screenSharingListener, chatBean);
        }
      }
    });
  }

  private void addPage(Fragment fragment, int index) {
    pages.add(Math.min(index, pages.size()), fragment);
    notifyDataSetChanged();
    listener.onPageAdded(fragment);
  }

  private void removePage(Fragment fragment) {
    if (pages.remove(fragment)) {
      if (fragment == chatFragment) {
        chatFragment = null;
      } else if (fragment == callFragment) {
        callFragment = null;
      } else if (fragment == xsiCallFragment) {
        xsiCallFragment = null;
      } else if (fragment == sharingFragment) {
        sharingFragment = null;
      }
      notifyDataSetChanged();
      listener.onPageRemoved(fragment);
    }
  }
}
