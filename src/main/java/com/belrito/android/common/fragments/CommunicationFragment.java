/*
 * Runs a pager of communication pages (chat, call and screen sharing) inside one fragment and
 * keeps a page indicator, the host activity's action bar and the screen orientation in step with
 * the current page and with whether the current call is video. onViewCreated links the call
 * controller, a pager adapter and one shared PagesListener. It then uses the fragment arguments to
 * open a chat, show the current call or show the default page, and presses back when none applies.
 * Events from the call controller and the ChatController are replayed into the adapter and
 * indicator, mostly through runOnUiThreadIfAttached. Indicator and action-bar work mostly happens
 * in dual-pane mode, and orientation changes on page selection only in single-pane mode.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.pages.PagesHost;
import com.belrito.android.common.pages.PagesListener;
import com.belrito.android.common.screensharing.ChatController;
import com.belrito.android.common.screensharing.ChatControllerListener;
import com.belrito.android.common.screensharing.ScreenSharingFragment;
import com.belrito.android.common.view.CommunicationPageIndicator;
import com.belrito.android.common.view.tablet.CommunicationHostActivity;
import com.belrito.android.logging.Logger;
import com.belrito.uss.IUssCallbacksListener;
import com.welmelin.android.common.helpers.ActivityHelper;

import java.lang.reflect.Field;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Serves as host for its CallFragment pages, as listener for call-controller events and as
 * listener for its own ChatController. getCurrentCall is the single place it looks up the call.
 */
public class CommunicationFragment extends FocusFragment
    implements CallFragment.CallFragmentHost, CommunicationEventsListener, ChatControllerListener {
  /**
   * TAG.
   */
  private static final String TAG = CommunicationFragment.class.getSimpleName();

  /**
   * Pager adapter.
   */
  private CommunicationPagerAdapter pagerAdapter;

  /**
   * Current call controller.
   */
  private ICallController callController;

  /**
   * Chat controller.
   */
  private ChatController chatController;

  /**
   * Page indicator.
   */
  private CommunicationPageIndicator pageIndicator;

  /**
   * Reset page indicator.
   */
  private void resetPageIndicators() {
    // Null until onViewCreated has run. The reset state is indicators shown with no auto-hide
    // timer.
    if (pageIndicator != null) {
      pageIndicator.setHideTimerEnabled(false);
      pageIndicator.setIndicatorsVisible(true);
    }
  }

  /**
   * Update page indicator when changed page.
   */
  private void updatePageIndicators() {
    // Reads the indicator view's own visibility before any change. On a video-call or sharing page
    // this toggles: a visible indicator view gets both flags false, and a hidden one gets
    // indicators shown with the auto-hide timer on.
    boolean isVisible = pageIndicator.getVisibility() == View.VISIBLE;
    boolean isCountdown = false;
    boolean isVisibleIndicator = false;
    Fragment fragment = pagerAdapter.getCurrentFragment();
    // In single-pane mode the indicators are always reset to visible, whatever the page.
    if (!ClientCommonApplication.getInstance().isDualPaneMode()) {
      resetPageIndicators();
      return;
    }
    if (fragment instanceof AbstractChatFragment) {
      resetPageIndicators();
      return;
    }
    // A CallFragment page with no current call matches neither branch, so both flags stay false
    // and the indicators are hidden. Any page type not matched here is hidden the same way.
    if (fragment instanceof CallFragment) {
      if (getCurrentCall() != null && !getCurrentCall().isVideo()) {
        resetPageIndicators();
        return;
      } else if (getCurrentCall() != null && getCurrentCall().isVideo()) {
        isCountdown = !isVisible;
        isVisibleIndicator = !isVisible;
      }
    }
    if (fragment instanceof ScreenSharingFragment) {
      isCountdown = !isVisible;
      isVisibleIndicator = !isVisible;
    }
    pageIndicator.setHideTimerEnabled(isCountdown);
    pageIndicator.setIndicatorsVisible(isVisibleIndicator);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.communication_view_layout, container, false);
  }

  /**
   * Update orientation: user orientation for video call, portrait orientation otherwise.
   */
  private void updateOrientation() {
    // Orientation is only requested here in single-pane mode. In dual-pane mode onHiddenChanged
    // sets sensor landscape when the fragment is hidden.
    if (!ClientCommonApplication.getInstance().isDualPaneMode()) {
      final Activity activity = getActivity();
      if (activity != null && !isDetached()) {
        // Posted to the UI thread because onPageSelected calls this from a new background thread.
        // The call and the page are read when the runnable runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
          public final void run() {
            CallFragment callFragment = pagerAdapter.getCallFragment();
            Call call = callController.getCurrentCall();
            // For example, a voice call or no call gives portrait, while a video call whose call
            // page is attached lets the user rotate.
            if (callFragment == null || callFragment.isDetached() || call == null || !call.isVideo()) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
          }
        });
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The order matters: the controller listener is set first, the adapter needs the pager and
    // listener, and the indicator then gets the same listener so that indicator taps go through
    // onPageRequested.
    final ViewPager mPager = (ViewPager) view.findViewById(R.id.pager);
    callController = ClientCommonApplication.getInstance().getCallController();
    // Paired with removeCommunicationEventsListener in onDetach.
    callController.setCommunicationEventsListener(this);
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public final void onPageSelected(final int index) {
        Fragment newFragment = pagerAdapter.getFragmentAt(index);
        boolean isCallFragment = newFragment instanceof CallFragment;
        boolean isXsiCallFragment = newFragment instanceof InCallFragment;
        boolean isChatFragment = newFragment instanceof AbstractChatFragment;
        boolean isDualMode = ClientCommonApplication.getInstance().isDualPaneMode();
        // In dual-pane mode, a video-call or sharing page always shows the indicators with the
        // timer. This differs from updatePageIndicators, which toggles them on these pages.
        if (isDualMode) {
          if ((isCallFragment && getCurrentCall() != null && getCurrentCall().isVideo())
              || newFragment instanceof ScreenSharingFragment) {
            pageIndicator.setHideTimerEnabled(true);
            pageIndicator.setIndicatorsVisible(true);
          } else {
            updatePageIndicators();
          }
        } else {
          updatePageIndicators();
        }
        if (isCallFragment || isXsiCallFragment) {
          ActivityHelper.hideKeyboard(getActivity(), getView());
        }
        // Each selection tells the call page whether it is now hidden, so it is notified even when
        // the selection moves between two other pages.
        if (pagerAdapter.getCallFragment() != null) {
          pagerAdapter.getCallFragment().onHiddenChanged(!isCallFragment);
        }
        // The orientation update starts on a new thread, and updateOrientation posts its work back
        // to the UI thread.
        if (!ClientCommonApplication.getInstance().isDualPaneMode()) {
          new Thread() {
            @Override
            public final void run() {
              updateOrientation();
            }
          }.start();
          if (isChatFragment) {
            AbstractChatFragment chatFragment = (AbstractChatFragment) newFragment;
            if (chatFragment.getChatBean() != null) {
              ChatManager.getInstance().notifyChatsChanged();
            }
            if (hasCallFragment()) {
              getCallFragment().refreshCallControlVisibility();
            }
          }
        } else {
          // In dual-pane mode the indicator positions are 0 for chat, 1 for the call and 2 for
          // anything else. These match the page numbers that onPageRequested accepts.
          if (isChatFragment) {
            ChatBean chatBean = ((AbstractChatFragment) newFragment).getChatBean();
            if (chatBean != null) {
              ChatManager.getInstance().notifyChatsChanged();
            }
            if (hasCallFragment()) {
              getCallFragment().refreshCallControlVisibility();
            }
            pageIndicator.setSelectedPage(0);
            if (ClientCommonApplication.getInstance().isDualPaneMode()) {
              FragmentActivity activity = getActivity();
              if (activity instanceof CommunicationHostActivity) {
                CommunicationHostActivity commActivity = (CommunicationHostActivity) activity;
                commActivity.showChatActionBar();
                if (hasCallFragment()) {
                  commActivity.updateCallInfo(getCurrentCall());
                }
                commActivity.resetActionBar();
                commActivity.updateChatInfo(chatBean);
              }
            }
          } else if (isCallFragment) {
            if (hasCallFragment()) {
              getCallFragment().updateCallControlForTablet();
            }
            pageIndicator.setSelectedPage(1);
            if (ClientCommonApplication.getInstance().isDualPaneMode()) {
              FragmentActivity activity = getActivity();
              if (activity instanceof CommunicationHostActivity) {
                CommunicationHostActivity commActivity = (CommunicationHostActivity) activity;
                commActivity.resetActionBar();
                commActivity.showCallActionBar();
                commActivity.updateCallInfo(getCurrentCall());
              }
            }
          } else {
            if (hasCallFragment()) {
              getCallFragment().showCallControlWithTimer();
            }
            pageIndicator.setSelectedPage(2);
          }
        }
        // Forwards readiness to the newly current page, or refreshes the options menu when that
        // page is not a FocusFragment.
        onReady();
      }

      @Override
      public final void onPageScrollStateChanged(int arg0) {
      }

      @Override
      public final void onPageScrolled(int arg0, float arg1, int arg2) {
      }
    };
    mPager.addOnPageChangeListener(onPageChangeListener);
    PagesListener pagerListener = new PagesListener() {
      @Override
      public final void onPageRequested(int page) {
        Fragment toFragment = null;
        switch (page) {
          case 0:
            // chat page.
            toFragment = getChatFragment();
            break;
          case 1:
            // call page.
            toFragment = getCallFragment();
            break;
          case 2:
            // sharing page.
            toFragment = getSharingFragment();
            break;
          default:
            break;
        }
        if (toFragment != null) {
          // The pager position is looked up with indexOf because positions shift as pages are
          // added and removed.
          int toIndex = pagerAdapter.indexOf(toFragment);
          mPager.setCurrentItem(toIndex);
        }
      }

      @Override
      public final void onPageAdded(final Fragment fragment) {
        boolean isDualMode = ClientCommonApplication.getInstance().isDualPaneMode();
        if (isDualMode) {
          if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().setPageIndicatorVisible(pagerAdapter.getPageCount() != 1);
          }
          if (pagerAdapter.getPageCount() > 1) {
            pageIndicator.showPageIndicator(0);
            if (pagerAdapter.getCallFragment() != null) {
              if (!pageIndicator.isCallIndicatorShown()) {
                pageIndicator.showPageIndicator(1);
              }
            }
          }
          if (fragment instanceof CallFragment) {
            if (pagerAdapter.getChatFragment() != null) {
              pageIndicator.showPageIndicator(1);
            }
            if (hasCallFragment()) {
              getCallFragment().refreshCallControlVisibility();
            }
          } else if (fragment instanceof ScreenSharingFragment) {
            pageIndicator.showPageIndicator(2);
          }
        }
      }

      @Override
      public final void onPageRemoved(Fragment fragment) {
        boolean isDualMode = ClientCommonApplication.getInstance().isDualPaneMode();
        if (isDualMode) {
          if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().setPageIndicatorVisible(pagerAdapter.getPageCount() != 1);
          }
          if (fragment instanceof AbstractChatFragment) {
            pageIndicator.hidePageIndicator(0);
          } else if (fragment instanceof CallFragment) {
            pageIndicator.hidePageIndicator(1);
          } else if (fragment instanceof ScreenSharingFragment) {
            pageIndicator.hidePageIndicator(2);
          }
          if (pagerAdapter.getPageCount() == 1) {
            pageIndicator.hidePageIndicator(0);
          }
        }
      }
    };
    // The adapter uses the child fragment manager, so the pages are nested fragments of this one.
    pagerAdapter = new CommunicationPagerAdapter(getChildFragmentManager(), mPager, pagerListener);
    pageIndicator = (CommunicationPageIndicator) view.findViewById(R.id.communicationPageIndicator);
    pageIndicator.setPagesListener(pagerListener);
    pageIndicator.setViewPager(mPager);
    updateOrientation();
    chatController = new ChatController(this);
    // Arguments must be set before the view is created, since they are read without a null check.
    // The flags are checked in order: init_chat, then handle_current_call, then handle_xsi_call. A
    // failed initChat, or no flag at all, falls through to the back press.
    Bundle args = getArguments();
    if (args.getBoolean("init_chat")) {
      if (initChat()) {
        return;
      }
    } else if (args.getBoolean("handle_current_call")) {
      boolean ifFocusCall = args.getBoolean("is_all_focus");
      handleCurrentCall(ifFocusCall);
      return;
    } else if (args.getBoolean("handle_xsi_call")) {
      showDefaultPage();
      return;
    }
    Activity activity = getActivity();
    if (activity != null && !isDetached()) {
      // Nothing could be shown, so the host activity handles back, which normally closes this
      // screen.
      activity.onBackPressed();
    }
  }

  /**
   * Init chat view.
   * @return boolean true if initializing chat successfully, otherwise false
   */
  public final boolean initChat() {
    // Prefers ChatManager's current chat and otherwise looks the chat up by the URI in
    // chat_bean_extra. On success the arguments are rewritten so that a re-created fragment opens
    // the same chat and not the call.
    Bundle args = getArguments();
    if (getActivity() != null && args != null) {
      ChatBean chatBean = ChatManager.getInstance().getCurrentChat();
      if (chatBean == null) {
        chatBean = ChatManager.getInstance().findChatByUri(args.getString("chat_bean_extra"));
      }
      if (chatBean == null) {
        // No chat was found: the flag is cleared and false is returned, so onViewCreated presses
        // back.
        args.putBoolean("init_chat", false);
      } else {
        args.putBoolean("init_chat", true);
        args.putString("chat_bean_extra", chatBean.getUri());
        args.putBoolean("handle_current_call", false);
        Call call = getCurrentCall();
        ChatBean chatBeanForCall = ClientCommonApplication.getInstance().getCallChatResolver().getChatForCall(call);
        // The resolver's result is compared by reference. For example, if the current call belongs
        // to another chat, the chat opens without a call page.
        if (chatBean != chatBeanForCall) {
          call = null;
        }
        // Existing pages are cleared before the new chat's pages are set.
        pagerAdapter.resetPages();
        startChat(chatBean, call);
        return true;
      }
    }
    return false;
  }

  /**
   * Start chat conversation view with chat bean.
   * @param chatBean chat bean to start chat
   * @param call call
   */
  private void startChat(ChatBean chatBean, Call call) {
    // When prepareChat fails, the pages are left as they are and onReady is not called.
    if (chatController.prepareChat(chatBean)) {
      pagerAdapter.setChat(chatBean, call);
      onReady();
    }
  }

  /**
   * Handle current call in fragment.
   * @param ifFocusCall if true focus on call page, otherwise call page will be behind chat page.
   */
  public final void handleCurrentCall(boolean ifFocusCall) {
    // Does nothing when there is no current call. Otherwise it flips the arguments so that
    // re-creation handles the call, chooses the focused page, and only then sets the pages.
    Call call = getCurrentCall();
    if (call != null) {
      ChatBean chatBean = ClientCommonApplication.getInstance().getCallChatResolver().getChatForCall(call);
      getArguments().putBoolean("init_chat", false);
      getArguments().putBoolean("handle_current_call", true);
      if (ifFocusCall) {
        pagerAdapter.focusCallPage();
      } else {
        pagerAdapter.focusChatPage();
      }
      startChat(chatBean, call);
    }
  }

  /**
   * Get call fragment.
   * @return CallFragment call fragment
   */
  public final CallFragment getCallFragment() {
    return pagerAdapter.getCallFragment();
  }

  /**
   * Get chat fragment.
   * @return AbstractChatFragment chat framgent
   */
  public final AbstractChatFragment getChatFragment() {
    return pagerAdapter.getChatFragment();
  }

  /**
   * Get sharing fragment.
   * @return ScreenSharingFragment sharing fragment
   */
  public final ScreenSharingFragment getSharingFragment() {
    return pagerAdapter.getSharingFragment();
  }

  /**
   * Get the Currently Active call descriptor or null if there is none.
   * @return Call call descriptor
   */
  private Call getCurrentCall() {
    Call call = callController.getCurrentCall();
    if (call == null) {
      Activity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        Intent intent = activity.getIntent();
        // When the controller has no current call, fall back to the call id of the fragment's
        // arguments, else the one the host activity was started with. -1 is passed when the extra
        // is absent. The fallback is skipped while the activity is finishing.
        int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
        if (getArguments() != null) {
          callId = getArguments().getInt("EXTRA_CALL_ID", callId);
        }
        // With neither extra present the id is -1, and the controller's result for that id is
        // returned as is.
        call = callController.getCall(callId);
      }
    }
    return call;
  }

  @Override
  public void onDetach() {
    // Unregisters first, then uses reflection to clear the support Fragment's private child
    // manager, so getChildFragmentManager builds a new one after any later attach. If the field is
    // not found, detaching throws a RuntimeException.
    callController.removeCommunicationEventsListener(this);
    try {
      Field childFieldManager = Fragment.class.getDeclaredField("mChildFragmentManager");
      childFieldManager.setAccessible(true);
      childFieldManager.set(this, null);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    super.onDetach();
  }

  @Override
  public final boolean isVideoVisible() {
    // True only when a chat page exists and is the current page.
    return pagerAdapter.getChatFragment() != null && pagerAdapter.getCurrentFragment() instanceof AbstractChatFragment;
  }

  /**
   * Checks whether the chat page is the current page.
   * @return boolean true if the chat page is shown
   */
  public final boolean isChatShown() {
    return pagerAdapter.getCurrentFragment() instanceof AbstractChatFragment;
  }

  /**
   * Checks whether the current page fills the screen: a video call or a shared screen.
   * @return boolean true for the video call page or the sharing page
   */
  public final boolean isFullScreen() {
    Fragment fragment = pagerAdapter.getCurrentFragment();
    return fragment instanceof ScreenSharingFragment
        || (fragment instanceof CallFragment && getCurrentCall() != null && getCurrentCall().isVideo());
  }

  /**
   * Refreshes the chat page's header (names, presence).
   */
  public final void refreshChat() {
    AbstractChatFragment chatFragment = pagerAdapter.getChatFragment();
    // Reloading is skipped until the chat page has a view.
    if (chatFragment != null && chatFragment.getView() != null) {
      chatFragment.reloadChats();
    }
  }

  /**
   * Closes the chat page when it shows the given chat.
   * @param chatBean the chat that was left or closed
   */
  public final void removeChat(ChatBean chatBean) {
    pagerAdapter.removeChat(chatBean);
  }

  /**
   * Checks whether call fragment is created.
   * @return boolean true if fragment is created, otherwise false
   */
  public final boolean hasCallFragment() {
    return pagerAdapter.getCallFragment() != null;
  }

  /**
   * Checks whether current call page is selected.
   * @return boolean true if call page is selected, otherwise false
   */
  public final boolean isCallPageSelected() {
    // Counts both kinds of call page: the CallFragment page and the InCallFragment page.
    return (hasCallFragment() && pagerAdapter.getCurrentFragment() instanceof CallFragment)
        || (pagerAdapter.getXsiCallFragment() != null && pagerAdapter.getCurrentFragment() instanceof InCallFragment);
  }

  // CommunicationEventsListener listener.
  @Override
  public void onCallsUpdated() {
    runOnUiThreadIfAttached(new Runnable() {
      @Override
      public final void run() {
        // Each call update re-runs handleCurrentCall with the chat page in front.
        handleCurrentCall(false);
      }
    });
  }

  @Override
  public void onCallEnded() {
    runOnUiThreadIfAttached(new Runnable() {
      public final void run() {
        // Removes the pages of ended calls first, then reopens the chat of any remaining call, or
        // the current chat when there is none. For example, if no call and no chat page remain,
        // the count is 0 and the host's onAllPagesClosed runs.
        pagerAdapter.removeEndedCallPages();
        Call call = getCurrentCall();
        ChatBean chatBean = ChatManager.getInstance().getCurrentChat();
        if (call != null) {
          chatBean = ClientCommonApplication.getInstance().getCallChatResolver().getChatForCall(call);
        }
        startChat(chatBean, call);
        FragmentActivity activity = getActivity();
        if (pagerAdapter.getPageCount() == 0) {
          if (activity != null && !isDetached() && !activity.isFinishing()
              && activity instanceof PagesHost) {
            PagesHost adapterActivity = (PagesHost) activity;
            adapterActivity.onAllPagesClosed();
          }
        }
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager != null) {
      // Activity results are passed on to each child page that is not null, detached or being
      // removed.
      List<Fragment> fragmentListList = fragmentManager.getFragments();
      if (fragmentListList == null || fragmentListList.size() == 0) {
        return;
      }
      FragmentState:
      for (Fragment fragment : fragmentListList) {
        if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
          continue FragmentState;
        }
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    Activity activity = getActivity();
    // Action-bar, current-chat and orientation changes only happen inside a
    // CommunicationHostActivity. The focus and call-page notifications after this block always
    // run.
    if (activity != null && !isDetached()) {
      if (activity instanceof CommunicationHostActivity) {
        if (hidden) {
          if (ClientCommonApplication.getInstance().isDualPaneMode()
              && getActivity() instanceof CommunicationHostActivity) {
            ((CommunicationHostActivity) getActivity()).resetActionBar();
          }
          AbstractChatFragment chatFragment = pagerAdapter.getChatFragment();
          if (chatFragment != null) {
            chatFragment.onHiddenChanged(hidden);
          }
          // While hidden, no chat is current. The orientation is sensor landscape in dual-pane
          // mode and portrait otherwise.
          ChatManager.getInstance().setCurrentChat((ChatBean) null);
          if (ClientCommonApplication.getInstance().isDualPaneMode()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
          } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
        } else {
          AbstractChatFragment chatFragment = pagerAdapter.getChatFragment();
          if (chatFragment != null) {
            ChatBean chatBean = chatFragment.getChatBean();
            if (chatBean != null) {
              // On showing again, the chat page's chat becomes current once more. Then
              // updateOrientation acts, but only in single-pane mode.
              ChatManager.getInstance().setCurrentChat(chatBean);
              if (ClientCommonApplication.getInstance().isDualPaneMode()
                  && getActivity() instanceof CommunicationHostActivity) {
                ((CommunicationHostActivity) getActivity()).updateChatInfo(chatBean);
              }
            }
          }
          updateOrientation();
        }
      }
    }
    // The chat page reads its chat only while it is on screen.
    if (pagerAdapter.getChatFragment() != null) {
      // Focus is true only when the fragment is shown and the chat page is current.
      pagerAdapter.getChatFragment().setOnFocus(!hidden && isChatShown());
    }
    CallFragment callFragment = pagerAdapter.getCallFragment();
    if (callFragment != null) {
      callFragment.onHiddenChanged(hidden);
    }
    super.onHiddenChanged(hidden);
  }

  @Override
  protected final View getDefaultFocusView() {
    // No view gets default focus.
    return null;
  }
  
  /**
   * Show default page.
   */
  public final void showDefaultPage() {
    pagerAdapter.showDefaultPage();
    onReady();
  }
  
  public final void handleScreenSharingInfo(ChatBean chatBean) {
    Logger.log(TAG, "[screen-sharing] handleScreenSharingInfoReceived");
    // Only acts in dual-pane mode, and only when the chat's URI string equals that of the chat
    // page's chat. Anything else is ignored.
    AbstractChatFragment fragment = pagerAdapter.getChatFragment();
    if (ClientCommonApplication.getInstance().isDualPaneMode() && fragment != null) {
      ChatBean chatBeanSel = fragment.getChatBean();
      if (chatBean != null && chatBeanSel != null) {
        if (chatBean.getUri().equals(chatBeanSel.getUri())) {
          chatController.handleScreenSharingInfo(chatBean);
        }
      }
    }
  }

  @Override
  public final void showSharing(final IUssCallbacksListener screenSharingListener,
      final ChatBean chatBeanNew) {
    runOnUiThreadIfAttached(new Runnable() {
      @Override
      public final void run() {
        Call call = getCurrentCall();
        // The same matching as initChat: the call goes to the sharing pages only when the resolver
        // maps it to this same chat object.
        ChatBean chatBeanForCall = ClientCommonApplication.getInstance().getCallChatResolver().getChatForCall(call);
        if (chatBeanNew != chatBeanForCall) {
          call = null;
        }
        pagerAdapter.showSharing(chatBeanNew, call, screenSharingListener);
        onReady();
      }
    });
  }

  @Override
  public final void setAspectRatio(final double ratio) {
    runOnUiThreadIfAttached(new Runnable() {
      @Override
      public final void run() {
        // The ratio is dropped when no sharing page exists.
        ScreenSharingFragment screenSharingFragment = pagerAdapter.getSharingFragment();
        if (screenSharingFragment != null) {
          screenSharingFragment.setAspectRatio(ratio);
        }
      }
    });
  }

  // Chat controller listener.
  @Override
  public final void onChatError(int errorCode, ChatBean chatBean) {
    // The error code is stored as text on the chat only when the application enables showing it,
    // and chatBean must not be null.
    if (ClientCommonApplication.getInstance().shouldShowChatErrorCodes()) {
      chatBean.setErrorCode(String.valueOf(errorCode));
    }
  }

  @Override
  public final void onReady() {
    // The current page receives readiness only if it is a FocusFragment. Otherwise the activity's
    // options menu is rebuilt.
    Fragment fragment = pagerAdapter.getCurrentFragment();
    if (fragment instanceof FocusFragment) {
      ((FocusFragment) fragment).onReady();
    } else if (getActivity() != null) {
      getActivity().supportInvalidateOptionsMenu();
    }
  }

  @Override
  public final void setVideoCallActive(final boolean isVideo) {
    runOnUiThreadIfAttached(new Runnable() {
      public final void run() {
        if (pageIndicator != null) {
          // Forces the indicator view visible before recording the call type.
          pageIndicator.setVisibility(View.VISIBLE);
          pageIndicator.setVideoCall(isVideo);
        }
      }
    });
  }

  @Override
  public final void hideCallControls() {
    // Uses callController.isTablet, not dual-pane mode. On a tablet, indicators are hidden unless
    // the chat page or a voice-call page is current. For example, a voice call page resets to
    // visible, while a video call page hides them.
    Fragment fragment = pagerAdapter.getCurrentFragment();
    if (getCurrentCall() != null) {
      pageIndicator.setVideoCall(getCurrentCall().isVideo());
    }
    if (!callController.isTablet()) {
      resetPageIndicators();
    } else if (!(fragment instanceof AbstractChatFragment)
        && (!(fragment instanceof CallFragment) || getCurrentCall() == null || getCurrentCall().isVideo())) {
      if (pageIndicator != null) {
        pageIndicator.setHideTimerEnabled(false);
        pageIndicator.setIndicatorsVisible(false);
      }
    } else {
      resetPageIndicators();
    }
  }

  @Override
  public final void refreshCallControls() {
    // An accepted call shows the indicators, with the auto-hide timer on unless the chat page is
    // current. Otherwise the toggle logic of updatePageIndicators applies.
    if (getCurrentCall() != null && getCurrentCall().isAccepted()) {
      pageIndicator.setHideTimerEnabled(!(pagerAdapter.getCurrentFragment() instanceof AbstractChatFragment));
      pageIndicator.setIndicatorsVisible(true);
    } else {
      updatePageIndicators();
    }
  }

  // Utility methods.
  public final void updateChatUnread() {
    runOnUiThreadIfAttached(new Runnable() {
      @Override
      public final void run() {
        // The unread count comes from the chat page's chat, and nothing changes without a chat
        // page or chat.
        if (getChatFragment() != null && getChatFragment().getChatBean() != null) {
          if (pageIndicator != null) {
            pageIndicator.setUnreadCount(getChatFragment().getChatBean().getUnreadCount());
          }
        }
      }
    });
  }
  
  public final void updateChat(ChatBean chatBean) {
    // Chat updates are passed to the ChatController only while a sharing page exists.
    if (pagerAdapter.getSharingFragment() != null) {
      chatController.updateChat(chatBean);
    }
  }
}
