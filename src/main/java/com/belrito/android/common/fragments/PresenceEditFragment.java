/*
 * Lets the signed-in user view and change their own presence: availability, status message,
 * profile photo, and a link to presence rules. onViewCreated fills the views from the
 * application's PresenceManager and AvatarManager and registers this fragment as a listener.
 * Clicks on the four availability choices or an edited message go through selectPresence and
 * sendPresence to PresenceManager.setStatus. Later status, avatar and network callbacks, which may
 * arrive off the UI thread, post view refreshes back to it. A photo change runs as a chain of
 * activity results: camera or gallery, then cropping, then a background upload thread.
 */
package com.belrito.android.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.EditIMMessageActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.avatar.AvatarManager;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.listeners.ConnectionStateListener;
import com.belrito.android.common.listeners.XmppConnectionListener;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.groupchat.ConnectionErrorListener;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Basic presence editing fragment
 */
public final class PresenceEditFragment extends FocusFragment implements View.OnClickListener, 
	XmppConnectionListener, ConnectionStateListener, com.belrito.android.groupchat.ConnectionStateListener, 
    ConnectionErrorListener {

	/**
	 * Passed to ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult,
	 * where it resumes the camera launch.
	 */
	private static final int REQUEST_CODE_IMAGE_PERMISSIONS = 101;
	/**
	 * These three are read from the application singleton when the fragment object is constructed,
	 * so they are set before onCreate and any callback.
	 */
	ClientCommonApplication app = ClientCommonApplication.getInstance();
	AvatarManager avatarLoader = ClientCommonApplication.getInstance().getAvatarManager();
	PresenceManager presenceManager = ClientCommonApplication.getInstance().getPresenceManager();
	private Toolbar toolbar;

	// Activity request codes
	private static final int REQUEST_CODE_IMAGE = 18171;
	/**
	 * Camera and gallery both return under REQUEST_CODE_IMAGE; onActivityResult then forwards the
	 * chosen picture to the crop screen under this code.
	 */
	private static final int REQUEST_CODE_CROP_IMAGE = 18173;
	private static final int REQUEST_CODE_EDIT_MESSAGE = 18174;
	/**
	 * onActivityResult has no branch for this code, so nothing on screen changes when the rules
	 * screen closes; it refreshes only through onStatusChanged.
	 */
	private static final int REQUEST_CODE_CONFIGURE_PRESENCE = 18175;

	// Avatar options.
	private static final byte AVATAR_OPTION_CAMERA = 0;
	/**
	 * These ids travel inside OptionItem into the avatar dialog and come back to
	 * handleAvatarOption's switch. The camera id is offered only when the device can take
	 * pictures.
	 */
	private static final byte AVATAR_OPTION_FROM_EXISTING_PHOTO = 1;
	private static final byte AVATAR_OPTION_CLEAR_PROFILE_PHOTO = 2;

	ImageView avatarView;
	TextView nameView;
	TextView statusView;
	TextView messageView;
	TextView locationView;
	// Presence choices
	private CheckedTextView onlineView;
	private CheckedTextView awayView;
	private CheckedTextView busyView;
	private CheckedTextView offlineView;

	private TextView configureView;
	
	LinearLayout presenceRulesLayout;

	/**
	 * A file Uri for the camera output. launchCamera sets it, and onActivityResult falls back to
	 * it when the capture result has no data Uri.
	 */
	private Uri avatarUri;

	/**
	 * At most one of these is showing at a time, because each is created only after
	 * dismissProgressDialogs has closed both.
	 */
	ProgressDialog connectingDialog;
	ProgressDialog disconnectingDialog;

	/**
	 * Taken from the return value of addNetworkListener and then from onNetworkStateChanged.
	 * It decides whether the availability choices are shown at all.
	 */
	private boolean connected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Paired with removeListener in onDestroy, so connection events reach the fragment for its
    	// whole lifetime, not just while its view exists.
    	app.getConnectionManager().addListener(this);
    	super.onCreate(savedInstanceState);
    }

    @Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.presence_edit_fragment, container, false);
	}

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
        // The toolbar must be assigned before onReady, which uses it to prepare the options menu.
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        onReady();

        toolbar.collapseActionView();
	    toolbar.setTitle(R.string.title_presence_edit);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

		nameView = (TextView)view.findViewById(R.id.name_view);
		final UserProfileData userProfileData = app.getUserProfileData();
		// With no profile data the name is blanked rather than left at its layout default.
		if (userProfileData != null) {
			nameView.setText(ContactNames.getProfileDisplayName(userProfileData));
		} else {
			nameView.setText("");
		}

		view.findViewById(R.id.own_message).setVisibility(View.GONE);
		avatarView = (ImageView)view.findViewById(R.id.avatar);
		avatarView.setContentDescription(getString(R.string.accessibility_profilepicture_change));
		avatarLoader.displayProfileAvatar(avatarView);
		avatarView.setFocusable(true);
		avatarView.setOnClickListener(this);

		// The drawable and text both come from the current status code, so this view needs no
		// presence choice to be checked.
		statusView = view.findViewById(com.google.android.gms.R.id.status_text);
		int status = app.getPresenceManager().getStatus();
		Drawable d = PresenceUi.getPresenceDrawable(status, 2);
		statusView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		statusView.setText(PresenceUi.getPresenceText(app, status));
		locationView = view.findViewById(R.id.location_text);
		locationView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getTintedDrawable(
            R.drawable.profile_location, R.color.SecondaryText), null, null, null);
		// An empty or null location hides the row entirely; otherwise the content description
		// prefixes a label so screen readers announce what the text is.
		String location = presenceManager.getLocation();
		if (TextUtils.isEmpty(location)) {
			locationView.setVisibility(View.GONE);
		} else {
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(location);
			locationView.setContentDescription(getString(R.string.personal_location) + "\n" + locationView.getText());
		}
		messageView = view.findViewById(R.id.message);
		messageView.setFocusable(true);
		messageView.setText(presenceManager.getStatusMessage());
		messageView.setOnClickListener(this);
		onlineView = view.findViewById(R.id.online);
		onlineView.setOnClickListener(this);
		// The values 0, -30, 100 and -1000 passed for the icons match the codes sendPresence sends
		// for each choice, so each row shows the icon of the state it selects.
		onlineView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getPresenceDrawable(0, 2),
				null, null, null);
		if (app.isDesktopClient()) {
			onlineView.setText(R.string.presence_state_available);
		} else {
			onlineView.setText(R.string.presence_state_available_mobile);
		}
		awayView = view.findViewById(R.id.away);
		awayView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getPresenceDrawable(-30, 2),
				null, null, null);
		awayView.setOnClickListener(this);
		busyView = view.findViewById(R.id.busy);
		busyView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getPresenceDrawable(100, 2),
				null, null, null);
		busyView.setOnClickListener(this);
		offlineView = view.findViewById(R.id.offline);
		offlineView.setCompoundDrawablesWithIntrinsicBounds(
				PresenceUi.getPresenceDrawable(-1000, 2), null, null, null);
		offlineView.setOnClickListener(this);
		presenceRulesLayout = view.findViewById(R.id.presence_rules_layout);
		// The rules section needs both XMPP and the server setting. onStatusChanged
		// re-evaluates this later.
		if (!ClientCommonApplication.getInstance().isXmppAvailable()
				|| !ClientCommonApplication.getInstance().getUcConfiguration().isPresenceRulesEnabled()) {
			presenceRulesLayout.setVisibility(View.GONE);
		}
		configureView = view.findViewById(R.id.configure);
		configureView.setOnClickListener(this);


		// The checked state is set before the network listener is added, so the choices already
		// show the current presence when they become visible.
		applyPresenceSelection();
		// addNetworkListener's return value seeds the connected flag immediately, and
		// updateAvailabilityViews then shows or hides the choices before any network callback
		// arrives.
		connected = ClientCommonApplication.getInstance().getConnectionManager().addNetworkListener(this);
		updateAvailabilityViews();
		
		// Paired with the removals in onDestroyView, so status and avatar callbacks stop once the
		// views they write to are gone.
		presenceManager.addListener(this);
		avatarLoader.addListener(this);
	}

    @Override
	public void onResume() {
        super.onResume();
	    if (toolbar != null) {
	        // Announces the toolbar title for accessibility every time the fragment comes back to
	        // the foreground, not only on first display.
	        AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    void applyPresenceSelection(){
		if (presenceManager.isOnline()) {
			selectPresence(onlineView);
		} else if (presenceManager.isBusy()) {
			selectPresence(awayView);
		} else if (presenceManager.isInCall()){
			selectPresence(busyView);
		} else if (presenceManager.isUnset()) {
			selectPresence(offlineView);
		}
	}
	
	/**
	 * Shows or hides the whole availability section from the connected flag. While offline, the
	 * message view's click listener is also removed so the message editor cannot be opened. When
	 * connected, the offline choice and its separator still stay hidden if the configuration hides
	 * offline presence.
	 */
	private void updateAvailabilityViews() {
		// Network callbacks can arrive after the view is destroyed; then there is nothing to
		// update.
		if (getView() == null) {
			return;
		}
		if (connected) {
			getView().findViewById(R.id.availability_title).setVisibility(View.VISIBLE);
			onlineView.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.away_separator).setVisibility(View.VISIBLE);
			awayView.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.busy_separator).setVisibility(View.VISIBLE);
			busyView.setVisibility(View.VISIBLE);
			if (ClientCommonApplication.getInstance().getUcConfiguration().isOfflinePresenceHidden()) {
				offlineView.setVisibility(View.GONE);
				getView().findViewById(R.id.offline_separator).setVisibility(View.GONE);
			} else {
				offlineView.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.offline_separator).setVisibility(View.VISIBLE);
			}
			messageView.setOnClickListener(this);
		} else {
			getView().findViewById(R.id.availability_title).setVisibility(View.GONE);
			onlineView.setVisibility(View.GONE);
			getView().findViewById(R.id.away_separator).setVisibility(View.GONE);
			awayView.setVisibility(View.GONE);
			getView().findViewById(R.id.busy_separator).setVisibility(View.GONE);
			busyView.setVisibility(View.GONE);
			getView().findViewById(R.id.offline_separator).setVisibility(View.GONE);
			offlineView.setVisibility(View.GONE);
			messageView.setOnClickListener(null);
		}
	}

    @Override
    public void onReady() {
		if (getActivity() != null && !isDetached()){
			getActivity().supportInvalidateOptionsMenu();
		}
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onDestroyView() {
		presenceManager.removeListener(this);
    	avatarLoader.removeListener(this);
		super.onDestroyView();
    }

    @Override
    public void onDestroy() {
		app.getConnectionManager().removeListener(this);
		app.getConnectionManager().removeNetworkListener(this);
		// Dialogs still showing are closed here so they do not outlive the fragment.
		dismissProgressDialogs();
    	super.onDestroy();
    }
    
	// For receiving result from the picture selection/capture and crop activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
	    // Results that arrive after the activity is gone or finishing are dropped.
	    if(isFragmentActive()){
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_IMAGE) {

				Uri imageUri;
				// A camera capture usually returns no data Uri, because the picture was written to
				// the EXTRA_OUTPUT file, so the stored avatarUri is used. A gallery pick returns
				// the chosen content Uri in data.
				if (data == null || data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE
					.equals(data.getAction())) {
					imageUri = avatarUri;
				} else {
					imageUri = data.getData();
				}
				Intent intent = new Intent(getActivity(), CropImageActivity.class);
				intent.setType("image/*");
				intent.setData(imageUri);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
				// The crop screen returns the finished image as a Bitmap extra. The upload runs on
				// its own thread so setAvatarBitmap stays off the UI thread.
				Bitmap bitmap = (Bitmap)data.getParcelableExtra("cropped_bitmap");
				AvatarUploadThread avatarUploadThread = new AvatarUploadThread(bitmap);
				avatarUploadThread.start();
			} else if (requestCode == REQUEST_CODE_EDIT_MESSAGE) {
				// Sets the edited text on screen first, because sendPresence reads the message
				// back from messageView rather than from the result.
				String message = data.getStringExtra("extra_message");
				messageView.setText(message);
				sendPresence(false);
			}
		} else if (resultCode == -7) {
			// Cropping failed
			Toaster.show(getActivity(), getString(R.string.avatar_update_failed));
		}
		}
	}
    
	@Override
	public void onClick(View v) {
		// Builds the photo menu each time it is opened, so camera availability is checked again on
		// every click.
		if (v.equals(avatarView)) {
			ArrayList<OptionItem> options = new ArrayList<>();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A camera option needs both hardware and an app that handles ACTION_IMAGE_CAPTURE;
			// for example, a device with a camera but no capture app gets only the gallery and
			// clear options.
			boolean hasCamera = getActivity().getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
			if ((Camera.getNumberOfCameras() > 0) && hasCamera) {
				options.add(new OptionItem(getString(R.string.avatar_menu_use_camera),
					AVATAR_OPTION_CAMERA));
			}
			options.add(new OptionItem(getString(R.string.avatar_menu_choose_existing_photo),
				AVATAR_OPTION_FROM_EXISTING_PHOTO));
			options.add(new OptionItem(getString(R.string.avatar_menu_clear_profile_photo),
				AVATAR_OPTION_CLEAR_PROFILE_PHOTO));
			if (options.size() == 1) {
				handleAvatarOption(options.get(0).getId());
			} else {
                OptionItem[] optionsArray = new OptionItem[options.size()];
                for (int i = 0; i < optionsArray.length; i++) {
                    optionsArray[i] = options.get(i);
                }
				final OptionsAdapter adapter = new OptionsAdapter(getActivity(), options);
				ListView list = new ListView(getActivity());
				list.setDivider(
						ContextCompat.getDrawable(getContext(), R.color.Separators));
				list.setDividerHeight(1);
				list.setCacheColorHint(
						ContextCompat.getColor(getContext(), R.color.ContentBackground));
				list.setAdapter(adapter);
				final ButtonDialog.Builder  builder = new ButtonDialog.Builder(getActivity());
				builder.setTitleById(R.string.change_profile_photo);
				builder.setCustomView(list);
				builder.setCancelable(true);
				builder.setCanceledOnTouchOutside();
				builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				final ButtonDialog dialog  = builder.create();
				list.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The row id is used as the adapter index to find which OptionItem was
						// tapped; the dialog is closed after the option's action has started.
						OptionItem item = adapter.getItem((int)id);
						handleAvatarOption(item.getId());
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
		} else if (v == messageView) {
			Intent intent = new Intent(getActivity(), EditIMMessageActivity.class);
			// The current message is handed to the editor, which returns the new text as
			// extra_message under REQUEST_CODE_EDIT_MESSAGE.
			intent.putExtra("extra_im_status", presenceManager.getStatusMessage());
			startActivityForResult(intent, REQUEST_CODE_EDIT_MESSAGE);
		} else if (v.equals(onlineView) || v.equals(awayView) ||
				v.equals(busyView) || v.equals(offlineView)) {
			if (v instanceof CheckedTextView) {
				// The tapped choice is checked before sendPresence runs, because sendPresence
				// derives the status code from whichever view is checked.
				selectPresence((CheckedTextView)v);
			}
			// True marks this as a change of availability, while a message edit sends false with
			// the same status.
			sendPresence(true);
		} else if (v == configureView) {
			Intent intent = new Intent(getActivity(), PresenceRulesActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CONFIGURE_PRESENCE);
		}
	}
    
	private void sendPresence(boolean presenceSelectionChanged) {
		// Presence codes: 0 available, -10 available on mobile, -30 away, 100 busy, -1000 offline
		int status = app.isDesktopClient() ? 0 : -10;
		String message = messageView.getText().toString();		
		if (onlineView.isChecked()) {
			status = app.isDesktopClient() ? 0 : -10;
		} else if (awayView.isChecked()) {
			status = -30;
		} else if (busyView.isChecked()) {
			status = 100;
		} else if (offlineView.isChecked()) {
			status = -1000;
			// Going offline keeps the stored message. If the text on screen differs, for example
			// stored "At lunch" and typed "Back soon", a warning toast is shown, the view is reset
			// to "At lunch", and "At lunch" is what gets sent.
			String currentMessage = presenceManager.getStatusMessage();
			if (currentMessage != null && !currentMessage.equals(message)) {
				Toast.makeText(getActivity(), R.string.message_offline_change_warning,
                    Toast.LENGTH_SHORT).show();
				message = currentMessage;
				messageView.setText(currentMessage);
			}
		}
		presenceManager.setStatus(status, message, presenceSelectionChanged);
	}

	@Override
	public void onAvatarUpdated() {
	    if(isFragmentActive()){
		// The avatar callback can come from a background thread, so the ImageView is only touched
		// inside a runnable posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				avatarLoader.displayProfileAvatar(avatarView);
			}
		});
		}
	}

	/**
	 * Makes the four CheckedTextViews behave like radio buttons: the other three are unchecked and
	 * the chosen one is checked. A view that is none of the four is only checked.
	 */
	private void selectPresence(CheckedTextView choice) {
		if (choice == onlineView) {
			awayView.setChecked(false);
			busyView.setChecked(false);
			offlineView.setChecked(false);
		} else if (choice == awayView) {
			onlineView.setChecked(false);
			busyView.setChecked(false);
			offlineView.setChecked(false);
		} else if (choice == busyView) {
			onlineView.setChecked(false);
			awayView.setChecked(false);
			offlineView.setChecked(false);
		} else if (choice == offlineView) {
			onlineView.setChecked(false);
			awayView.setChecked(false);
			busyView.setChecked(false);
		}
		if (!choice.isChecked()) {
			choice.setChecked(true);
		}
	}
    
	private void handleAvatarOption(final int selectedOption) {
		switch (selectedOption) {
			case AVATAR_OPTION_CAMERA:
				// When permissions are already held the camera starts at once. Otherwise the
				// missing permissions are collected and requested, and onRequestPermissionsResult
				// starts the camera if they are granted.
				if (DeviceCapabilities.hasCameraPermissions()) {
					launchCamera();
				} else {
					final ArrayList<String> notice = new ArrayList<>();
					final ArrayList<String> imagePermissions = new ArrayList<>();
					// checkPermission adds each permission that is not granted to
					// imagePermissions. Its name goes into notice only when checkPermission
					// returns false, that is, when it is not granted and no rationale is to be
					// shown.
					if (!checkPermission(imagePermissions, Manifest.permission.CAMERA)) {
						notice.add(getString(R.string.permission_group_camera));
					}
					if (!checkPermission(imagePermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						notice.add(getString(R.string.permission_group_storage));
					}

					if (imagePermissions.size() > 0) {
						// With names in notice, a non-cancelable dialog joins them with commas,
						// for example "Camera, Storage", into the message and requests permissions
						// only from its OK button. With no names, the system request is made
						// directly.
						if (notice.size() > 0) {
							StringBuilder sb = new StringBuilder();
							sb.append(notice.get(0));
							for (int i = 1; i < notice.size(); i++) {
								sb.append(", ");
								sb.append(notice.get(i));
							}
							String title = getString(R.string.permission_message_title);
							String message = String.format(
								getString(R.string.permission_message_body), sb.toString());
							DialogInterface.OnClickListener listener =
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityCompat.requestPermissions(getActivity(),
											imagePermissions.toArray(
												new String[imagePermissions.size()]),
											REQUEST_CODE_IMAGE_PERMISSIONS);
										dialog.dismiss();
									}
								};
							new ButtonDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(R.string.call_ok, listener)
								.setCancelable(false)
								.create().show();
						} else {
							ActivityCompat.requestPermissions(
								getActivity(),
								imagePermissions.toArray(new String[imagePermissions.size()]),
								REQUEST_CODE_IMAGE_PERMISSIONS);
						}
					}
				}
				break;
			case AVATAR_OPTION_FROM_EXISTING_PHOTO:
				// ACTION_GET_CONTENT with an image type opens a picker for existing images. Its
				// result comes back under REQUEST_CODE_IMAGE with a content Uri in data.
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				Intent chooserIntent = Intent.createChooser(intent,
						getString(R.string.change_profile_photo));
				startActivityForResult(chooserIntent, REQUEST_CODE_IMAGE);
				break;
			case AVATAR_OPTION_CLEAR_PROFILE_PHOTO:
				// This option only calls the avatar manager's refresh; nothing in this fragment
				// changes the photo directly.
				app.getAvatarManager().refresh();
				break;
		}
	}

	/**
	 * The second parameter is a single permission name. The method returns true when it is already
	 * granted. Otherwise it adds the name to the list and returns ActivityCompat.shouldShowRequestPermissionRationale's result.
	 */
	private boolean checkPermission(ArrayList<String> imagePermissions, String permissions) {
		if (ContextCompat.checkSelfPermission(getActivity(), permissions) !=
			PackageManager.PERMISSION_GRANTED) {
			imagePermissions
				.add(permissions);
			return ActivityCompat
				.shouldShowRequestPermissionRationale(getActivity(), permissions);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults) {

		switch (requestCode) {
			case REQUEST_CODE_IMAGE_PERMISSIONS:
				// Grant results are not read one by one. The camera starts only if
				// DeviceCapabilities reports the permissions present, so a partial grant starts
				// nothing.
				if (DeviceCapabilities.hasCameraPermissions()) {
					launchCamera();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo goes into a Pictures folder on external storage. mkdirs creates it if it is
		// absent, and its return value is not checked.
		File file = new File(
			Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator);
		file.mkdirs();
		// The name uses a yyyyMMdd_HHmmss timestamp plus .png, so captures taken in different
		// seconds do not overwrite each other.
		String avatarName = "Avatar_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
		File tmpFile = new File(file, avatarName);
		avatarUri = Uri.fromFile(tmpFile);
		if (Build.VERSION.SDK_INT < 24) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
		} else {
			Uri photoUri = FileProvider
				.getUriForFile(getContext(), getString(R.string.account_type),
					tmpFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		}
		Intent chooserIntent = Intent.createChooser(intent,
			getString(R.string.change_profile_photo));
		startActivityForResult(chooserIntent, REQUEST_CODE_IMAGE);
	}

	@Override
	public void onStatusChanged() {
		// Profile data, status code and drawable are gathered on the calling thread; only the view
		// updates are posted to the UI thread.
		final UserProfileData userProfileData = app.getUserProfileData();
		final int status = app.getPresenceManager().getStatus();
		final Drawable d = PresenceUi.getPresenceDrawable(status, 2);
		final String displayName = userProfileData != null ?	ContactNames.getProfileDisplayName(userProfileData) : "";
	    if(isFragmentActive()){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				avatarLoader.displayProfileAvatar(avatarView);
				
				nameView.setText(displayName);
				
				statusView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				statusView.setText(PresenceUi.getPresenceText(app, status));
				
				final String location = presenceManager.getLocation();
				
				if (TextUtils.isEmpty(location)) {
					locationView.setVisibility(View.GONE);
				} else {
					locationView.setVisibility(View.VISIBLE);
					locationView.setText(location);
					locationView.setContentDescription(getString(R.string.personal_location) + "\n" + locationView.getText());
				}
				
				messageView.setText(presenceManager.getStatusMessage());
				// The message gets a labelled content description only when it has text. An empty
				// message clears the description so screen readers do not announce the label
				// alone.
				if (!TextUtils.isEmpty(messageView.getText())) {
					messageView.setContentDescription(getString(R.string.personal_message) + "\n" + messageView.getText());
				} else {
					messageView.setContentDescription("");
				}
				// The rules section is re-checked here because XMPP availability and the
				// configuration can change after onViewCreated first hid it.
				if (ClientCommonApplication.getInstance().isXmppAvailable()
						&& ClientCommonApplication.getInstance().getUcConfiguration().isPresenceRulesEnabled()) {
					if(ClientCommonApplication.getInstance().getUcConfiguration().isPresenceRulesEnabled()){
						presenceRulesLayout.setVisibility(View.VISIBLE);
					}
				} else {
					presenceRulesLayout.setVisibility(View.GONE);
				}

				// Runs last so the checked choice reflects the status the rest of this refresh has
				// just shown.
				applyPresenceSelection();
			}
		});
		}
	}

	/**
	 * Callbacks use this before touching views or posting to the UI thread, because getActivity
	 * returns null once the fragment is detached.
	 */
	private boolean isFragmentActive() {
		return (getActivity() != null && !getActivity().isFinishing());
	}	
		
	/**
	 * Uploads a cropped avatar off the UI thread. It holds only the Bitmap and shows its toasts
	 * with the application context, so it does not need the fragment's activity.
	 */
	private final class AvatarUploadThread extends Thread {

		private Bitmap avatar;

		public AvatarUploadThread(Bitmap avatar) {
			this.avatar = avatar;
		}

		@Override
		public void run() {
			// Without XMPP the bitmap is not handed to the avatar manager, and a toast reports the
			// failure instead.
			if (app.isXmppAvailable()) {
				Context context = ClientCommonApplication.getInstance();
				Toaster.show(context, context.getString(R.string.updating_avatar));
				avatarLoader.setAvatarBitmap(avatar);
			} else {
				Toaster.show(app, app.getString(R.string.xmpp_not_available));
			}
		}
	}

	public void onProfileExchanged() {
		// Not interested in this event in this fragment.
	}

	/**
	 * Connection callbacks may come from any thread, while dialogs must be dismissed on the UI
	 * thread.
	 */
	private void dismissProgressOnUi(){
		if(isFragmentActive()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialogs();
				}
			});
		}
	}

	@Override
	public void onXmppDisconnected() {
		dismissProgressOnUi();
	}

	public void onDisconnecting() {
		if(isFragmentActive()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any earlier dialog is closed first so a connecting and a disconnecting
					// dialog never overlap. The new one cannot be cancelled and stays until a
					// connected, disconnected or failed callback dismisses it.
					dismissProgressDialogs();
					disconnectingDialog = new ProgressDialog(getActivity());
					disconnectingDialog.setCancelable(false);
					disconnectingDialog.setMessage(getString(R.string.disconnecting));
					disconnectingDialog.show();
				}
			});
		}
	}

	public void onConnecting() {
		if(isFragmentActive()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialogs();
					connectingDialog = new ProgressDialog(getActivity());
					connectingDialog.setCancelable(false);
					connectingDialog.setMessage(getString(R.string.connecting));
					connectingDialog.show();
				}
			});
		}
	}

	@Override
	public void onXmppConnectionFailed() {
		// The dismissal is posted before the toast, so the progress dialog is gone by the time the
		// failure message appears.
		dismissProgressOnUi();
		if(isFragmentActive()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toaster.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
				}
			});
		}
	}

	@Override
	public void onXmppConnected() {
		dismissProgressOnUi();
		if(isFragmentActive()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toaster.show(getActivity(), getString(R.string.xmpp_connected));
				}
			});
		}
	}

	/**
	 * Each dialog is nulled only if it was still showing. A reference to a dialog already closed
	 * some other way stays set until it is replaced.
	 */
	void dismissProgressDialogs() {
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
		if (disconnectingDialog != null && disconnectingDialog.isShowing()) {
			disconnectingDialog.dismiss();
			disconnectingDialog = null;
		}
	}
	@Override
	protected View getDefaultFocusView() {
		return null;
	}

	@Override
	public void onNetworkStateChanged(boolean aConnected) {
		// The flag is stored at once on the calling thread, and the view update is posted.
		// updateAvailabilityViews then reads whatever value is current when the runnable runs.
		connected = aConnected;
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				updateAvailabilityViews();
			}
		});		
	}
}
