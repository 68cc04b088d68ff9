/*
 * Renders one episode's chat messages on top of the library's episode messages adapter. Each
 * message gets a "mine" or "others" layout, and the balloon is tinted with the selection colour or
 * a fixed grey. Each bind fills author, emoji-converted text, relative time and avatar. It then
 * shows the delete and retry buttons according to the base class checks and the message's
 * "actionsVisible" metadata, and dims the balloon while a message is pending, failed to send or
 * has actions open.
 */
package com.telmezo.custom.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.emojione.Emojione;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.messages.EpisodeMessagesAdapter;
import com.telmezo.lib.util.ViewUtil;

@SuppressWarnings("unchecked")
public class ChatMessagesAdapter extends EpisodeMessagesAdapter
{
    /**
     * The constants' ordinals, 0 and 1, serve as view-type ids, and the type count is taken from
     * values().length.
     */
    private enum MessageType {
        MINE, OTHERS;
    } 
    
    
    /* Fields and constants */
    private int _selectionColor;
    /**
     * Opaque light grey, used as the multiply tint for other users' balloons.
     */
    private int _normalColor = 0xffebebeb;


    /* Init */
    public ChatMessagesAdapter(int episodeId, boolean canModify, int selectionColor) {
        super(episodeId, canModify);
        _selectionColor = selectionColor;
    }
    
    public void setSelectedColor(int color) {
        // Notifying the list rebinds the visible rows so existing "mine" balloons pick up the new
        // colour.
        _selectionColor = color;
        notifyDataSetChanged();
    }


    @Override
    protected int _getItemTypeCount() {
        return MessageType.values().length;
    }

    @Override
    protected int _getItemType(EpisodeMessage message) {
        return _isMine(message) ? MessageType.MINE.ordinal() : MessageType.OTHERS.ordinal();
    }

    @Override
    protected int _getResource(EpisodeMessage message) {
        return _isMine(message) ? R.layout.chat_item_mine : R.layout.chat_item_others;
    }

    @Override
    protected long _getItemId(EpisodeMessage message) {
        return message.getMessageId();
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    protected void _hydrateView(EpisodeMessage message, View view) {
        View baloonView          = _getViewElementById(view, R.id.chat_item_baloon, View.class);
        View arrowView           = _getViewElementById(view, R.id.chat_item_baloon_arrow, View.class);
        View actionsView         = _getViewElementById(view, R.id.chat_item_actions, View.class);
        ImageView authorImage    = _getViewElementById(view, R.id.chat_item_author_image, ImageView.class);
        TextView authorName      = _getViewElementById(view, R.id.chat_item_author_name, TextView.class);
        TextView messageText     = _getViewElementById(view, R.id.chat_item_message_text, TextView.class);
        TextView messageTimestamp = _getViewElementById(view, R.id.chat_item_message_time, TextView.class);
        ImageView statusImage    = _getViewElementById(view, R.id.chat_item_status, ImageView.class);
        Button deleteButton      = _getViewElementById(view, R.id.chat_item_delete_button, Button.class);
        Button retryButton       = _getViewElementById(view, R.id.chat_item_retry_button, Button.class);

        /* Reference the message in the action buttons */
        deleteButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
        retryButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
        
        
        authorName.setText(message.getAuthorFullname());
        messageText.setText(Emojione.shortnameToUnicode(message.getText(), true));
        messageTimestamp.setText(DateTimeFormatter.formatTimeAgo(view.getContext(), message.getCreatedAt().getTime()));
        // Rows are recycled, so the placeholder is set first. Otherwise a previous row's avatar
        // would stay when the URL is null or while the image loads.
        authorImage.setImageResource(R.drawable.common_user_placeholder);
        
        if(message.getAuthorImageUrl() != null) {
            ImageLoader.getInstance().displayImage(message.getAuthorImageUrl(), authorImage);
        }

        /* Apply the background */
        int backgroundColor = (_isMine(message) ? _selectionColor : _normalColor);
        // The multiply filter tints the balloon and arrow drawables with the chosen colour.
        baloonView.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        arrowView.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        
        /* Configure actions */
        boolean deleteEnabled      = _canDelete(message);
        boolean retryEnabled       = _canRetry(message);
        boolean hasActions         = (deleteEnabled || retryEnabled);
        // Requiring hasActions keeps leftover "actionsVisible" metadata from showing an empty
        // action bar. The metadata defaults to false.
        boolean actionsVisible     = hasActions && message.getMetadata("actionsVisible", Boolean.class, false);
        
        deleteButton.setOnClickListener(deleteEnabled ? DELETE_CLICK_HANDLER : null);
        deleteButton.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        retryButton.setOnClickListener(retryEnabled ? RETRY_CLICK_HANDLER : null);
        retryButton.setVisibility(retryEnabled ? View.VISIBLE : View.GONE);
        actionsView.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
        // Long-press opens actions only when delete or retry applies. A tap on the row or on the
        // action bar closes them.
        view.setOnLongClickListener(hasActions ? OPEN_ACTIONS_HANDLER : null);
        view.setOnClickListener(CLOSE_ACTIONS_HANDLER);
        actionsView.setOnClickListener(CLOSE_ACTIONS_HANDLER);
        
        /* Render status */
        boolean showBallonFull = !actionsVisible;
        
        // Every message must carry a "status" value, since switching on a null enum throws
        // NullPointerException. The balloon ends at alpha 0.25 when actions are open, while
        // sending or deleting, or after a send failure. For example, SEND_FAILURE shows the error
        // icon and dims the balloon, while DELETE_FAILURE shows the icon but keeps alpha 1.0
        // unless actions are open.
        switch (message.getMetadata("status", EpisodeMessage.Status.class)) {
            case SENDING:
            case DELETING:
                showBallonFull = false;
                statusImage.setImageResource(R.drawable.spinner_white);
                statusImage.setVisibility(View.VISIBLE);
                break;
                
            case SEND_SUCCESS:
            case DELETE_SUCCESS:
                // Resource 0 clears the icon so a recycled row doesn't keep a spinner or error
                // image.
                statusImage.setImageResource(0);
                statusImage.setVisibility(View.GONE);
                break;
                
            case SEND_FAILURE:
                showBallonFull = false;
                statusImage.setImageResource(R.drawable.chat_icon_error);
                statusImage.setVisibility(View.VISIBLE);
                break;
                
            case DELETE_FAILURE:
                statusImage.setImageResource(R.drawable.chat_icon_error);
                statusImage.setVisibility(View.VISIBLE);
                break;
                
        }

        
        /* Show/hide baloon content */
        ViewUtil.applyAlphaToView(baloonView, showBallonFull ? 1.0f : 0.25f);
        ViewUtil.applyAlphaToView(arrowView, showBallonFull ? 1.0f : 0.25f);
    }
    
}
