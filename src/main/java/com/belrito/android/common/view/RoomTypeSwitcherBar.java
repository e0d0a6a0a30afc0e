package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.view.listener.RoomTypeListener;

import nz.co.spark.cloudphone.android.R;

/**
 * The Class RoomTypeSwitcherBar is used to change filter of current room list view.
 *
 */
public class RoomTypeSwitcherBar extends LinearLayout implements View.OnClickListener {
    /** My rooms button. */
    private Button myRoomButton;

    /** Rooms button. */
    private Button roomsButton;

    /** The filter. */
    private int filter = 8;

    /** The listener. */
    private RoomTypeListener listener;

    /**
     * Instantiates a new room type switcher bar.
     *
     * @param context the context
     */
    public RoomTypeSwitcherBar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.room_type_switcher_bar, this, true);
        initViews();
    }

    /**
     * Instantiates a new room type switcher bar.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public RoomTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.room_type_switcher_bar, this, true);
        initViews();
    }

    /**
     * Inits the views.
     */
    private void initViews() {
        myRoomButton = (Button) findViewById(R.id.btn_myroom);
        // The tag is the filter value that onClick passes to setFilter. It must match the 16 case
        // there.
        myRoomButton.setTag(16);
        myRoomButton.setOnClickListener(this);

        roomsButton = (Button) findViewById(R.id.btn_rooms);
        // Must match the 32 case in setFilter.
        roomsButton.setTag(32);
        roomsButton.setOnClickListener(this);

        // Applies the initial value 8, which selects neither button and is not reported.
        setFilter(filter);
    }

    /**
     * Sets the filter.
     *
     * @param filter the new filter
     */
    public final void setFilter(int filter) {
        this.filter = filter;

        // Values other than 16 and 32 clear both buttons.
        switch (this.filter) {
            case 16:
                myRoomButton.setSelected(true);
                roomsButton.setSelected(false);
                break;
            case 32:
                myRoomButton.setSelected(false);
                roomsButton.setSelected(true);
                break;
            default:
                myRoomButton.setSelected(false);
                roomsButton.setSelected(false);
                break;
        }

        // The selected button is disabled, so tapping the current filter again does nothing. Any
        // other value leaves both enabled.
        myRoomButton.setEnabled(!myRoomButton.isSelected());
        roomsButton.setEnabled(!roomsButton.isSelected());

        // Filter 8 is the initial "none" state and is not reported
        if (listener != null && this.filter != 8) {
            listener.onRoomTypeChanged(this.filter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons use this listener, and both carry an Integer tag.
        Integer filterTag = (Integer) v.getTag();
        setFilter(filterTag);
    }

    /**
     * Sets the listener.
     *
     * @param listener the new listener
     */
    public final void setListener(RoomTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Hide my room button.
     */
    public final void hideMyRoomButton() {
        myRoomButton.setVisibility(View.GONE);
        // The bar hides itself only once both buttons are gone.
        if ((myRoomButton.getVisibility() == View.GONE) && (roomsButton.getVisibility() == View.GONE)) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Hide rooms button.
     */
    public final void hideRoomsButton() {
        roomsButton.setVisibility(View.GONE);
        if ((myRoomButton.getVisibility() == View.GONE) && (roomsButton.getVisibility() == View.GONE)) {
            setVisibility(View.GONE);
        }
    }
}
