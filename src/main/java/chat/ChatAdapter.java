package chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.AppUtil;
import com.melleza.model.chat.Message;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Binds chat messages to rows. Each row shows either the sender layout (own messages) or the
 * receiver layout, chosen by comparing the message sender with the current user's id.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {
    /**
     * Each holder constructor writes this field, so it holds the context of the most recently
     * created row; the sign-out branch casts it to Activity.
     */
    Context context;
    /**
     * Name colours chosen by first letter, a to z mapping to entries 1 to 26; the array has 47
     * entries.
     */
    private String[] colors = {"#fc3692", "#f5b71e", "#7eebff", "#66e712", "#ab316f", "#f91f05", "#9f5e51", "#9467dc",
            "#5acc96", "#9ec87d", "#e1de0b", "#45e1c5", "#1cd0c1", "#0b9d8b", "#f75bd5", "#ce32e0", "#f65d51",
            "#33b777", "#a002a8", "#b3aabe", "#fc3692", "#c69376", "#80c9da", "#038b73", "#259d40", "#88e31d",
            "#86996c", "#6f9ef6", "#b690d0", "#2f8a6b", "#c2c012", "#9918c9", "#6d5912", "#2bc803", "#83d10b",
            "#779867", "#55c644", "#b92123", "#ed68f6", "#77af47", "#dbb391", "#b10944", "#19733a", "#dd9443",
            "#f52549", "#d13d32", "#28c4b9"};
    /**
     * Mutated in place by addMessage and addMessages; listener positions index into this list.
     */
    private List<Message> messages;
    private ChatAdapter.ItemListener actionListener;
    private ChatAdapter.MenuListener longClickListener;
    private FirebaseAuth auth;
    private String defaultKey = "0";
    /**
     * Loads avatars; image messages are loaded through a RequestManager for the application
     * context instead.
     */
    private final RequestManager glide;
    /**
     * Used as the receiver segment of chat image paths for image messages.
     */
    private String groupId;

    /**
     * auth and context are not set here. auth is set in onCreateViewHolder and context in the
     * holder constructor, so binding relies on a holder having been created first.
     */
    public ChatAdapter(RequestManager glide, List<Message> messages, String groupId, ItemListener actionListener, MenuListener longClickListener) {
        this.glide = glide;
        this.messages = messages;
        this.actionListener = actionListener;
        this.longClickListener = longClickListener;
        this.groupId = groupId;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBindViewHolder(MessageViewHolder messageViewHolder, int i) {
        // Listeners are rebound on every bind because holders are recycled across messages.
        messageViewHolder.bind(messages.get(i), actionListener, longClickListener);
        // A signed-out user finishes the host activity and the rest of binding is skipped. The
        // cast requires the row view to carry an Activity context.
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            ((Activity) context).finish();
        } else {
            MainActivity.isSignedIn = true;
        }

        // Tested right after the assignment above, so this block runs exactly when
        // getCurrentUser() returned a user.
        if (MainActivity.isSignedIn) {
            String currentUID = auth.getCurrentUser().getUid();

            Message message = messages.get(i);
            // A missing sender becomes "deleted", so the row renders as received unless the
            // current uid is that same string. A missing type becomes "X" and is shown as an admin
            // removal.
            String messageSender = AppUtil.firstNonNull(message.getf(), "deleted");
            String messageType = AppUtil.firstNonNull(message.getc(), "X");

            messageViewHolder.receiverName.setText("Anonymous");
            // A missing name falls back to "Anonymous", whose first letter gives the colour entry
            // at index 1.
            String customName = AppUtil.firstNonNull(message.getn(), "Anonymous");

            // The stored value is appended to a dummy URL so that queryParam can parse it as a
            // query string. For example, "abc&T=5" gives ref "abc" and T "5".
            if (AppUtil.firstNonNull(message.getu(), "d").contains("&T=")) {

                // With u "abc&T=5", this asks for the Thumb image
                // user_activity/usercontent/<sender>/profile/images/Thumb/<first five chars of
                // sender>_abc with token 5.
                RequestBuilder glideRequest_ = glide.load(AppUtil.getProfileImageUrl(messageSender,
                        AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.firstNonNull(message.getu(), "d"), "ref"),
                        AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.firstNonNull(message.getu(),"d"), "T"), "", "T"))
                        .placeholder(R.drawable.webcircle);

                glideRequest_.thumbnail(0.5f);
                ((RequestBuilder) ((RequestBuilder) glideRequest_.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).clone()).into(messageViewHolder.userImage);

            } else {
                // Without "&T=", the stored value is passed as X in original mode: a "*G" short
                // form becomes a googleusercontent URL, a value starting with http is kept, and
                // anything else, including the default "d", gives "".
                RequestBuilder glideRequest_ = glide.load(AppUtil.getProfileImageUrl(messageSender,"","", AppUtil.firstNonNull(message.getu(),"d"), "O"))
                        .placeholder(R.drawable.webcircle);

                glideRequest_.thumbnail(0.5f);
                ((RequestBuilder) ((RequestBuilder) glideRequest_.clone()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(messageViewHolder.userImage);
            }

            // Splits at the first space only, so "Anonymous User" shows "Anonymous". An empty name
            // gives an empty first element rather than throwing.
            String[] splitName = customName.split(" ", 2);
            messageViewHolder.receiverName.setText(splitName[0]);


            // Pick the name color from the first letter of the first name
            String index = (splitName[0] + "a").replaceAll("[^a-zA-Z]", "").toLowerCase().substring(0, 1);
            String color = colors[0];
            if (index.length() == 1) {
                // For a-z this gives 1..26; for example, 'a' maps to 1, which is "#f5b71e".
                // colors[0] is only the initial default.
                int position = index.toCharArray()[0] - 96;
                color = colors[position];
            }

            messageViewHolder.receiverName.setTextColor(Color.parseColor(color));

            // "hh:mm a" gives a 12-hour time such as "03:07 PM"; both time views get it, and the
            // visible half decides which one shows.
            messageViewHolder.receiverTime.setText(AppUtil.firstNonNull((new SimpleDateFormat("hh:mm a")).format(message.gett()), "00:00"));
            messageViewHolder.senderTime.setText(AppUtil.firstNonNull((new SimpleDateFormat("hh:mm a")).format(message.gett()), "00:00"));

            messageViewHolder.receiverLayout.setVisibility(View.GONE);
            messageViewHolder.senderLayout.setVisibility(View.GONE);
            messageViewHolder.receiverName.setVisibility(View.GONE);
            messageViewHolder.userImage.setVisibility(View.GONE);
            messageViewHolder.senderReplyText.setVisibility(View.GONE);
            messageViewHolder.receiverReplyText.setVisibility(View.GONE);

            // "X" and "Z" rows are shown in italic with fixed text instead of the message body.
            if ("X".equals(messageType) || "Z".equals(messageType)) {
                // Removed rows show text only, in whichever half the sender check below makes
                // visible.
                messageViewHolder.senderImage.setVisibility(View.GONE);
                messageViewHolder.receiverImage.setVisibility(View.GONE);
                messageViewHolder.senderMessage.setVisibility(View.VISIBLE);
                messageViewHolder.receiverMessage.setVisibility(View.VISIBLE);

                // Own messages use the sender half; anyone else's use the receiver half with the
                // avatar.
                if (messageSender.equals(currentUID)) {
                    messageViewHolder.senderMessage.setTypeface(messageViewHolder.senderMessage.getTypeface(), Typeface.ITALIC);
                    if ("X".equals(messageType)) {
                        // The notice includes a guidelines web address, which the addLinks call
                        // below turns into a tappable link.
                        messageViewHolder.senderMessage.setText("Message removed by Admin\nWarning: Violation of guidelines may leads to account termination.\n\nMore at https://www.lumora.example/help/com_melleza/classroom?q=guidelines&ref=com.melleza&dark=");
                    } else {
                        messageViewHolder.senderMessage.setText("You deleted this message");
                    }
                    // Linkify must run before removeUnderlines, which only rewrites the URLSpans
                    // that linkify created.
                    LinkifyCompat.addLinks(messageViewHolder.senderMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    removeUnderlines(messageViewHolder.senderMessage);
                    messageViewHolder.senderLayout.setVisibility(View.VISIBLE);
                } else {

                    // Removed rows from others show the avatar but leave receiverName hidden.
                    messageViewHolder.userImage.setVisibility(View.VISIBLE);

                    // Passing ITALIC with the current typeface applies the italic style; the T
                    // branch resets it to normal.
                    messageViewHolder.receiverMessage.setTypeface(messageViewHolder.receiverMessage.getTypeface(), Typeface.ITALIC);
                    if ("X".equals(messageType)) {
                        messageViewHolder.receiverMessage.setText("Message removed by Admin");
                    } else {
                        messageViewHolder.receiverMessage.setText("This message was deleted");
                    }

                    Linkify.addLinks(messageViewHolder.receiverMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    removeUnderlines(messageViewHolder.receiverMessage);
                    messageViewHolder.receiverLayout.setVisibility(View.VISIBLE);
                }
            } else if ("T".equals(messageType)) {
                // Reply previews are shown again only when the message references a reply.
                messageViewHolder.senderReplyText.setVisibility(View.GONE);
                messageViewHolder.receiverReplyText.setVisibility(View.GONE);

                messageViewHolder.senderImage.setVisibility(View.GONE);
                messageViewHolder.receiverImage.setVisibility(View.GONE);
                messageViewHolder.senderMessage.setVisibility(View.VISIBLE);
                messageViewHolder.receiverMessage.setVisibility(View.VISIBLE);

                if (messageSender.equals(currentUID)) {
                    // A non-null j marks a reply, and k and y fill the preview as "name: text".
                    // For example, k null and y "hi" gives "Anonymous User: hi".
                    if (message.getj() != null) {
                        messageViewHolder.senderReplyText.setVisibility(View.VISIBLE);
                        messageViewHolder.senderReplyText.setText(
                                AppUtil.firstNonNull(message.getk(), "Anonymous User") +
                                        ": " + AppUtil.firstNonNull(message.gety(), "message removed")
                        );
                    }

                    // The typeface is reset to normal because a recycled view may still be italic
                    // from an "X" or "Z" row.
                    messageViewHolder.senderMessage.setTypeface(Typeface.create(messageViewHolder.senderMessage.getTypeface(), Typeface.NORMAL));
                    // A null body shows as empty text rather than throwing.
                    messageViewHolder.senderMessage.setText(AppUtil.firstNonNull(message.getm(), ""));

                    LinkifyCompat.addLinks(messageViewHolder.senderMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    removeUnderlines(messageViewHolder.senderMessage);
                    messageViewHolder.senderLayout.setVisibility(View.VISIBLE);
                } else {

                    messageViewHolder.receiverMessage.setTypeface(Typeface.create(messageViewHolder.receiverMessage.getTypeface(), Typeface.NORMAL));

                    if (message.getj() != null) {

                        messageViewHolder.receiverReplyText.setVisibility(View.VISIBLE);

                        messageViewHolder.receiverReplyText.setText(
                                AppUtil.firstNonNull(message.getk(), "Anonymous User") +
                                        ": " + AppUtil.firstNonNull(message.gety(), "message removed"));
                    }

                    // Text rows from others show both the avatar and the first name, unlike
                    // removed rows.
                    messageViewHolder.userImage.setVisibility(View.VISIBLE);
                    messageViewHolder.receiverName.setVisibility(View.VISIBLE);

                    messageViewHolder.receiverMessage.setText(AppUtil.firstNonNull(message.getm(), ""));
                    Linkify.addLinks(messageViewHolder.receiverMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    removeUnderlines(messageViewHolder.receiverMessage);
                    messageViewHolder.receiverLayout.setVisibility(View.VISIBLE);
                }
            } else if ("I".equals(messageType)) {
                // Image rows hide both text views; here m holds the image's file extension rather
                // than text.
                messageViewHolder.senderMessage.setVisibility(View.GONE);
                messageViewHolder.receiverMessage.setVisibility(View.GONE);
                messageViewHolder.senderImage.setVisibility(View.VISIBLE);
                messageViewHolder.receiverImage.setVisibility(View.VISIBLE);

                if (messageSender.equals(currentUID)) {

                    // The file name is the child key plus an extension taken from the message
                    // text, defaulting to "jpg". This load uses the application context rather
                    // than the adapter's RequestManager.
                    String path = AppUtil.buildChatImageUrl(messageSender, groupId, message.getChildkey() + "." + AppUtil.firstNonNull(message.getm(), "jpg"),
                            AppUtil.firstNonNull(message.geti(), "d"), "Thumb", "group");

                    // For child key "k1", m "png" and i "t9", the path ends in
                    // chats/group/<sender>/<groupId>/images/Thumb/k1.png with alt=media and token
                    // t9; a missing i still sends token "d".
                    RequestBuilder glideRequest = (RequestBuilder) Glide.with(AuthUI.getApplicationContext()).load
                            (path).placeholder(R.drawable.webicsq);

                    glideRequest.thumbnail(0.5f);
                    ((RequestBuilder) ((RequestBuilder) glideRequest.clone()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(messageViewHolder.senderImage);

                    messageViewHolder.senderLayout.setVisibility(View.VISIBLE);
                } else {

                    messageViewHolder.userImage.setVisibility(View.VISIBLE);
                    messageViewHolder.receiverName.setVisibility(View.VISIBLE);

                    // Built the same way as the sender path; only the target view, receiverImage,
                    // differs.
                    String path = AppUtil.buildChatImageUrl(messageSender, groupId, message.getChildkey() + "." + AppUtil.firstNonNull(message.getm(), "jpg"),
                            AppUtil.firstNonNull(message.geti(), "d"), "Thumb", "group");
                    RequestBuilder glideRequest = (RequestBuilder) Glide.with(AuthUI.getApplicationContext()).load
                            (path).placeholder(R.drawable.webicsq);

                    glideRequest.thumbnail(0.5f);
                    ((RequestBuilder) ((RequestBuilder) glideRequest.clone()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(messageViewHolder.receiverImage);

                    messageViewHolder.receiverLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count tracks the list size, so each change must come with a matching notify call.
        return messages.size();
    }

    @Override
    public ChatAdapter.MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Both halves live in this one layout and viewType is not read; bind picks which half to
        // show.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_message_layout, viewGroup, false);
        // Fetched on each holder creation. This always runs before any bind of that holder.
        auth = FirebaseAuth.getInstance();

        // The holder constructor also writes the adapter's context field.
        return new MessageViewHolder(v);
    }

    public void addMessage(Message message) {
        // Appends at the end and notifies that single position.
        messages.add(message);
        // The new item's index is size minus one: 4 items after the append means position 3.
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Inserts the batch at the front, occupying positions 0..n-1. Existing rows shift down by n,
     * and x is only logged.
     */
    public void addMessages(List<Message> m) {
        int x = messages.size();
        messages.addAll(0, m);
        if (MainActivity.isDebug) Log.e("inserted", "i:" + x + "|n:" + m.size());
        // Only the front range is announced, so the existing rows move down instead of being
        // rebound, and their holders report the shifted positions.
        notifyItemRangeInserted(0, m.size());
    }

    /**
     * Both reply previews route to onReplyClick and both image views to onImageClick; each call
     * gets the tapped view, the holder's current position and the message captured at bind.
     */
    public interface ItemListener {
        void onUserImageClick(View v, int position, Message message);

        void onUserNameClick(View v, int position, Message message);

        void onImageClick(View v, int position, Message message);

        void onReplyClick(View v, int position, Message message);
        
    }

    /**
     * Called for a long press anywhere on a row's item view.
     */
    public interface MenuListener {
        void onMessageLongClick(View v, int position, Message m);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        CircleImageView userImage;
        TextView senderMessage;
        TextView receiverMessage;
        TextView senderTime;
        TextView receiverTime;
        ImageView senderImage;
        ImageView receiverImage;
        TextView senderReplyText;
        TextView receiverReplyText;
        TextView receiverName;
        TextView userId;
        /**
         * Whole halves of the row; after a signed-in bind at most one of them is visible.
         */
        LinearLayout receiverLayout;
        LinearLayout senderLayout;

        MessageViewHolder(View view) {
            super(view);

            senderReplyText = (TextView) view.findViewById(R.id.senderReplyTxt);
            receiverReplyText = (TextView) view.findViewById(R.id.receiverReplyTxt);
            senderMessage = (TextView) view.findViewById(R.id.senderMessageText);
            receiverMessage = (TextView) view.findViewById(R.id.receiverMessageText);
            userImage = (CircleImageView) view.findViewById(R.id.messageUserImage);
            userId = (TextView) view.findViewById(R.id.messageUserID);
            receiverName = (TextView) view.findViewById(R.id.receiverName);
            receiverTime = (TextView) view.findViewById(R.id.receiverTime);
            senderTime = (TextView) view.findViewById(R.id.senderTime);
            senderImage = (ImageView) view.findViewById(R.id.messageImageVsender);
            receiverImage = (ImageView) view.findViewById(R.id.messageImageVreceiver);
            senderLayout = view.findViewById(R.id.parentSender);
            receiverLayout = view.findViewById(R.id.parentReceiver);

            // Writes the adapter-level context that onBindViewHolder casts to Activity on
            // sign-out.
            context = itemView.getContext();
        }

        /**
         * New listener objects are made each bind so they carry this message. They hold the
         * holder, not a number, so the position is read at click time.
         */
        public void bind(final Message message, final ItemListener listener, final MenuListener longClickListener) {
            senderReplyText.setOnClickListener(new ReplyClickListener(this, listener, message));
            receiverReplyText.setOnClickListener(new ReceiverReplyClickListener(this, listener, message));
            senderImage.setOnClickListener(new SenderImageClickListener(this, listener, message));
            receiverImage.setOnClickListener(new ReceiverImageClickListener(this, listener, message));
            userImage.setOnClickListener(new UserImageClickListener(this, listener, message));
            receiverName.setOnClickListener(new NameClickListener(this, listener, message));
            itemView.setOnLongClickListener(new MessageLongClickAdapterListener(this, longClickListener, message));
        }
    }

    /**
     * Copies the text into a new SpannableString and swaps each URLSpan for a non-underlined one
     * over the same range, then sets the text back.
     */
    private void removeUnderlines(TextView view) {
        Spannable spanText = new SpannableString(view.getText());
        // Collects every URLSpan over the whole text, which is where addLinks left its links.
        URLSpan[] spans = spanText.getSpans(0, spanText.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spanText.getSpanStart(span);
            int end = spanText.getSpanEnd(span);
            spanText.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            // Each replacement keeps its URL and exact range, so tapping still opens the same
            // address.
            spanText.setSpan(span, start, end, 0);
        }
        // Setting the copy back is what makes the swapped spans take effect; the copy is not
        // attached to the view until then.
        view.setText(spanText);
    }

    /**
     * Keeps URLSpan's click handling and link colour. Underlining is turned off after the
     * superclass has applied its draw state.
     */
    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The underline is cleared after super, which would otherwise turn it back on.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

    }

    /** A tap on a part of a row, handed to the ItemListener with the row's position and message. */
    private abstract static class RowClickListener implements View.OnClickListener {
        /**
         * Reading the position from the holder at click time follows later inserts; while a layout
         * change is pending getAdapterPosition can return -1 (NO_POSITION).
         */
        final MessageViewHolder holder;
        final ItemListener listener;
        final Message message;

        RowClickListener(MessageViewHolder holder, ItemListener listener, Message message) {
            this.holder = holder;
            this.listener = listener;
            this.message = message;
        }
    }

    /**
     * Tap on the sender's reply preview.
     */
    static class ReplyClickListener extends RowClickListener {
        ReplyClickListener(MessageViewHolder h, ItemListener l, Message m) { super(h, l, m); }

        @Override
        public void onClick(View v) { listener.onReplyClick(v, holder.getAdapterPosition(), message); }
    }

    /**
     * Tap on the receiver's reply preview; it goes to the same callback as the sender's.
     */
    static class ReceiverReplyClickListener extends RowClickListener {
        ReceiverReplyClickListener(MessageViewHolder h, ItemListener l, Message m) { super(h, l, m); }

        @Override
        public void onClick(View v) { listener.onReplyClick(v, holder.getAdapterPosition(), message); }
    }

    /**
     * Tap on an image in an own image message.
     */
    static class SenderImageClickListener extends RowClickListener {
        SenderImageClickListener(MessageViewHolder h, ItemListener l, Message m) { super(h, l, m); }

        @Override
        public void onClick(View v) { listener.onImageClick(v, holder.getAdapterPosition(), message); }
    }

    /**
     * Tap on an image in another user's image message.
     */
    static class ReceiverImageClickListener extends RowClickListener {
        ReceiverImageClickListener(MessageViewHolder h, ItemListener l, Message m) { super(h, l, m); }

        @Override
        public void onClick(View v) { listener.onImageClick(v, holder.getAdapterPosition(), message); }
    }

    /**
     * Tap on the sender's avatar.
     */
    static class UserImageClickListener extends RowClickListener {
        UserImageClickListener(MessageViewHolder h, ItemListener l, Message m) { super(h, l, m); }

        @Override
        public void onClick(View v) { listener.onUserImageClick(v, holder.getAdapterPosition(), message); }
    }

    /**
     * Tap on the sender's first name, which is shown only on receiver-side text rows.
     */
    static class NameClickListener extends RowClickListener {
        NameClickListener(MessageViewHolder h, ItemListener l, Message m) { super(h, l, m); }

        @Override
        public void onClick(View v) { listener.onUserNameClick(v, holder.getAdapterPosition(), message); }
    }

    /** A long press on a row opens the MenuListener's message menu. */
    static class MessageLongClickAdapterListener implements View.OnLongClickListener {
        final MessageViewHolder holder;
        final MenuListener listener;
        final Message message;

        MessageLongClickAdapterListener(MessageViewHolder holder, MenuListener listener, Message message) {
            this.holder = holder;
            this.listener = listener;
            this.message = message;
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onMessageLongClick(v, holder.getAdapterPosition(), message);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
