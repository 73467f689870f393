/*
 * Binds a shared list of chat messages into RecyclerView rows, where each row holds both a
 * sender-side and a receiver-side layout. bindMessage hides both sides and then reveals at most
 * one. It compares the message's getf id with the signed-in user's uid to pick the side, and uses
 * the getc code to choose among placeholder text, linkified text or a Glide-loaded image. Each
 * holder's long-press handler offers copying and, for the user's own messages, a delete that
 * writes "Z" into the message's "c" child under both users' chat paths in Firebase Realtime
 * Database. The auth field is set in onCreateViewHolder and context in each holder's constructor,
 * so both are filled before any bind or long press runs. prependMessages and addMessage change the
 * same list and notify the view.
 */
package chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.model.chat.Message;
import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.ads.AppUtil;

public class MessageAdapter extends RecyclerView.Adapter {


    /**
     * Glide manager used only for the user's own images. Received images are loaded through
     * Glide.with on the application context instead.
     */
    private final RequestManager requestManager;

    /**
     * Kept as the same reference the caller passed, so the caller's list and this adapter see each
     * other's changes. Every element is cast to Message wherever it is read.
     */
    private List messages;
    /**
     * The chat partner's id, used in both delete paths and in the image URLs.
     */
    private final String otherUserId;

    private String lastCode = "0";
    /**
     * Overwritten by every holder constructor, so the dialogs, toasts and the Activity cast in
     * bindMessage use the context of the most recently created holder.
     */
    Context context;

    /**
     * May be null; the image tap handlers check for that before calling it.
     */
    private MessageClickListener clickListener;

    public MessageAdapter(RequestManager requestManager, List messages, String otherUserId,
                          MessageClickListener clickListener) {
        this.requestManager = requestManager;
        this.messages = messages;
        this.otherUserId = otherUserId;
        this.clickListener = clickListener;
    }


    // Swaps every link span for one drawn without an underline.
    private void replaceUrlSpans(TextView textView) {
        // Works on a copy built from the current text so the spans can be removed and added again;
        // the final setText puts the edited copy back on the view.
        Spannable spannable = new SpannableString(textView.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(),
                URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // The replacement keeps the original URL and the same start and end range, so the
            // linked text and its target stay unchanged.
            span = new NoUnderlineLinkSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
        textView.setText(spannable);
    }

    /**
     * Receives taps on either image view, together with the row position and the Message that was
     * bound.
     */
    public interface MessageClickListener {
        void onItemClick(View view, int position, Message message);
    }


    /**
     * Each holder looks up every view once in its constructor, and bindMessage toggles their
     * visibility on each bind.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView senderImgMax, senderImgThumb, senderSize;
        TextView receiverImgMax, receiverImgThumb, receiverSize;
        TextView senderMessageText;
        TextView receiverMessageText;
        CircleImageView messageUserImage;
        TextView receiverName;
        TextView receiverTime;
        TextView senderTime;
        LinearLayout senderHolder, receiverHolder;
        ImageView messageImageVsender, messageImageVreceiver;
        TextView messageUserId;
        LinearLayout parentSender, parentReceiver;


        public MessageViewHolder(View view) {
            super(view);
            senderImgMax = view.findViewById(R.id.senderImgMax);
            senderImgThumb = view.findViewById(R.id.senderImgThumb);
            senderSize = view.findViewById(R.id.senderSize);
            receiverImgMax = view.findViewById(R.id.receiverImgMax);
            receiverImgThumb = view.findViewById(R.id.receiverImgThumb);
            receiverSize = view.findViewById(R.id.receiverSize);
            senderMessageText = view.findViewById(R.id.senderMessageText);
            receiverMessageText = view.findViewById(R.id.receiverMessageText);
            messageUserImage = view.findViewById(R.id.messageUserImage);
            receiverName = view.findViewById(R.id.receiverName);
            receiverTime = view.findViewById(R.id.receiverTime);
            senderTime = view.findViewById(R.id.senderTime);
            senderHolder = view.findViewById(R.id.senderHolder);
            receiverHolder = view.findViewById(R.id.receiverHolder);
            messageImageVsender = view.findViewById(R.id.messageImageVsender);
            parentSender = view.findViewById(R.id.parentSender);
            messageImageVreceiver = view.findViewById(R.id.messageImageVreceiver);
            parentReceiver = view.findViewById(R.id.parentReceiver);
            messageUserId = view.findViewById(R.id.messageUserID);
            // Writes the adapter-level context field, not a holder field.
            context = itemView.getContext();
            // Long press offers copying and, for own messages, deleting on both sides of the chat.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read once at press time and reused inside the dialog
                    // callbacks.
                    final int position = getAdapterPosition();
                    // A null code counts as "X", so rows coded "X", "Z" or null open no dialog,
                    // but the press is still consumed by the return below.
                    if (!"Z".equals(AppUtil.firstNonNull(((Message) messages.get(position)).getc(), "X")) && !"X".equals(AppUtil.firstNonNull(((Message) messages.get(position)).getc(), "X"))) {

                        // Index 0 is always Copy; index 1 exists only when the two-option array
                        // replaces this one.
                        CharSequence options[] = new CharSequence[]{"Copy Text"};
                        // Delete is offered only when the message's getf value matches
                        // auth.getCurrentUser().getUid(). bindMessage uses the same test to put a row on the sender
                        // side.
                        if (auth.getCurrentUser().getUid().equals(((Message) messages.get(position)).getf()))
                            options = new CharSequence[]{"Copy Text", "Delete Message"};
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == 0) {
                                    String msgText = AppUtil.firstNonNull(((Message) messages.get(position)).getm(), "");
                                    // Text that is empty or only whitespace shows a toast instead
                                    // of being copied. A null text was already replaced by "".
                                    if (msgText.trim().length() > 0) {
                                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clipData = ClipData.newPlainText("LearnApp", msgText);
                                        clipboardManager.setPrimaryClip(clipData);
                                        Toast.makeText(context, "Copied.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "No Text to Copy.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (which == 1) {
                                    // Marks the user's own copy of the message. No listener is
                                    // attached here, so only the write to the other user's copy on
                                    // the next line decides the toasts.
                                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(auth.getCurrentUser().getUid()).child("chats").child(otherUserId).child(((Message) messages.get(position)).getChildkey()).child("c").setValue("Z");
                                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(otherUserId).child("chats").child(auth.getCurrentUser().getUid()).child(((Message) messages.get(position)).getChildkey()).child("c").setValue("Z").addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {
                                            // Failures are reported by the failure listener below,
                                            // so this callback only acts on success.
                                            if (!task.isSuccessful()) return;
                                            ((Message) messages.get(position)).setm("Message Deleted.");
                                            Toast.makeText(context, "Deleted for user", Toast.LENGTH_SHORT).show();
                                        }

                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Toast.makeText(context, "Unable to Delete.", Toast.LENGTH_SHORT).show();
                                        }
                                    });


                                }

                            }

                        });
                        builder.show();
                    }
                    // Returns true on every path, so the long press is always consumed.
                    return true;
                }
            });
        }


        /**
         * Called on every bind, so the listeners capture the Message currently bound. The position
         * is read when the tap happens.
         */
        public void setImageClickListeners(final Message message, final MessageClickListener listener) {
            messageImageVsender.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, getAdapterPosition(), message);
                    }
                }
            });
            messageImageVreceiver.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, getAdapterPosition(), message);
                    }
                }
            });
        }
    }

    /**
     * Inserts at the front. For example, with 10 rows and 5 new objects, old row 0 becomes row 5
     * and rows 0 to 4 are announced as inserted.
     */
    public void prependMessages(List objects) {
        int size = messages.size();
        messages.addAll(0, objects);
        notifyItemRangeInserted(0, objects.size());
    }

    /**
     * Appends and announces the last index. For example, 10 messages become 11 and index 10 is
     * announced.
     */
    public void addMessage(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);

    }

    /**
     * Filled in onCreateViewHolder. FirebaseAuth.getInstance returns the default instance, so
     * repeated assignments store the same object.
     */
    private FirebaseAuth auth;

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_single_message_layout, viewGroup, false);
        auth = FirebaseAuth.getInstance();
        return new MessageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever creates MessageViewHolder.
        bindMessage((MessageViewHolder) holder, i);
    }

    public void bindMessage(MessageViewHolder holder, int i) {
        // Runs before the sign-in check, so image listeners are set even when the screen is about
        // to finish.
        holder.setImageClickListeners((Message) messages.get(i), clickListener);
        // With no auth.getCurrentUser() the hosting screen is closed and nothing is bound. The cast requires
        // context to come from an Activity.
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            ((Activity) context).finish();
        } else {
            MainActivity.isSignedIn = true;
        }
        // MainActivity.isSignedIn was just set from the current user, so this branch runs only
        // when a user is signed in. The flag is static and also visible to MainActivity.
        if (MainActivity.isSignedIn) {

            String myUserId = auth.getCurrentUser().getUid();
            final Message message = (Message) messages.get(i);
            // A null author becomes "deleted". Such a row goes to the receiver side unless the uid
            // equals that string.
            String userId = AppUtil.firstNonNull(message.getf(), "deleted");
            // A null code becomes "X" and is shown as a removed message.
            String code = AppUtil.firstNonNull(message.getc(), "X");

            // Set and then hidden just below, so the receiver name never shows.
            holder.receiverName.setText("Anonymous");

            // The "hh:mm a" pattern uses a 12-hour clock with an AM/PM marker, so a time of 14:05
            // is shown as "02:05 PM".
            holder.senderTime.setText(AppUtil.firstNonNull(new SimpleDateFormat("hh:mm a").format(message.gett()), "00:00"));
            holder.receiverTime.setText(AppUtil.firstNonNull(new SimpleDateFormat("hh:mm a").format(message.gett()), "00:00"));
            // Rows are recycled, so every part that a previous bind may have shown is hidden again
            // before one side is revealed.
            holder.messageUserImage.setVisibility(View.GONE);
            holder.receiverName.setVisibility(View.GONE);
            holder.parentSender.setVisibility(View.GONE);
            holder.parentReceiver.setVisibility(View.GONE);
            // Removed rows switch to italic, so the style is reset to normal first; otherwise a
            // recycled holder would keep italic for ordinary text.
            holder.senderMessageText.setTypeface(Typeface.create(holder.senderMessageText.getTypeface(), Typeface.NORMAL));
            holder.receiverMessageText.setTypeface(Typeface.create(holder.receiverMessageText.getTypeface(), Typeface.NORMAL));

            // Codes: "X" removed by admin, "Z" deleted by the sender, "T" text, "I" image.
            if ("X".equals(code) || "Z".equals(code)) {
                // Removed and deleted rows show only text, so both image views are hidden.
                holder.messageImageVsender.setVisibility(View.GONE);
                holder.messageImageVreceiver.setVisibility(View.GONE);
                holder.senderMessageText.setVisibility(View.VISIBLE);
                holder.receiverMessageText.setVisibility(View.VISIBLE);
                if (userId.equals(myUserId)) {
                    holder.senderMessageText.setTypeface(holder.senderMessageText.getTypeface(), Typeface.ITALIC);
                    if ("X".equals(code)) {
                        holder.senderMessageText.setText("Message removed by Admin\n" +
                                "Warning: Violation of guidelines may leads to account termination.\n\n" +
                                "More at https://www.learnapp.example/help/com_melleza/classroom?q=guidelines&ref=com.melleza");
                    } else {
                        holder.senderMessageText.setText("You deleted this message");
                    }
                    // Own rows use LinkifyCompat for web and email links, received rows use
                    // Linkify.addLinks, and replaceUrlSpans then removes the underlines on both
                    // sides.
                    androidx.core.text.util.LinkifyCompat.addLinks(holder.senderMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    replaceUrlSpans(holder.senderMessageText);
                    holder.parentSender.setVisibility(View.VISIBLE);

                } else {
                    holder.receiverMessageText.setTypeface(holder.receiverMessageText.getTypeface(), Typeface.ITALIC);
                    if ("X".equals(code)) {
                        holder.receiverMessageText.setText("Message removed by Admin");
                    } else {
                        holder.receiverMessageText.setText("This message was deleted");
                    }
                    Linkify.addLinks(holder.receiverMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    replaceUrlSpans(holder.receiverMessageText);
                    holder.parentReceiver.setVisibility(View.VISIBLE);
                }
            } else if ("T".equals(code)) {
                // Text rows hide the images and show the text on the side chosen below.
                holder.messageImageVsender.setVisibility(View.GONE);
                holder.messageImageVreceiver.setVisibility(View.GONE);
                holder.senderMessageText.setVisibility(View.VISIBLE);
                holder.receiverMessageText.setVisibility(View.VISIBLE);
                if (userId.equals(myUserId)) {
                    holder.parentSender.setVisibility(View.VISIBLE);
                    String msgText = AppUtil.firstNonNull(message.getm(), "");
                    // Only the user's own text is unescaped, for example "a &amp; b" becomes "a &
                    // b". Received text is shown as stored.
                    msgText = msgText.replace("&amp;", "&").replace("&nbsp;", " ");
                    holder.senderMessageText.setText(msgText);
                    androidx.core.text.util.LinkifyCompat.addLinks(holder.senderMessageText, Linkify.WEB_URLS);
                    replaceUrlSpans(holder.senderMessageText);
                } else {
                    holder.parentReceiver.setVisibility(View.VISIBLE);
                    // Received text is shown as stored, with null turned into "".
                    holder.receiverMessageText.setText(AppUtil.firstNonNull(message.getm(), ""));
                    androidx.core.text.util.LinkifyCompat.addLinks(holder.receiverMessageText, Linkify.WEB_URLS);
                    replaceUrlSpans(holder.receiverMessageText);
                }

            } else if ("I".equals(code)) {
                // Image rows hide the text views and show the image view on the side chosen below.
                holder.senderMessageText.setVisibility(View.GONE);
                holder.receiverMessageText.setVisibility(View.GONE);
                holder.messageImageVsender.setVisibility(View.VISIBLE);
                holder.messageImageVreceiver.setVisibility(View.VISIBLE);

                if (userId.equals(myUserId)) {
                    holder.parentSender.setVisibility(View.VISIBLE);
                    // The sender id comes first in the URL. The file name is the child key, a dot,
                    // then getm, so key "k1" with getm "png" gives "k1.png", and a null getm gives
                    // "k1.jpg". A null geti becomes "d".
                    requestManager.load(AppUtil.buildChatImageUrl(myUserId,
                            otherUserId, message.getChildkey() + "." + AppUtil.firstNonNull(message.getm(), "jpg"),
                            AppUtil.firstNonNull(message.geti(), "d"),
                            "Thumb", "oto"))

                            .placeholder(com.melleza.R.drawable.webicsq)
                            .thumbnail(.5f)
                            .clone()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.messageImageVsender);
                    // Ends the bind, so the code below runs only for images sent by the other
                    // user.
                    return;
                }

                // Codes other than "X", "Z", "T" and "I" reach no branch, so both sides stay
                // hidden and the row is blank.
                holder.parentReceiver.setVisibility(View.VISIBLE);
                // The user ids are in the reverse order from the branch above, because here the
                // other user is the sender.
                com.bumptech.glide.Glide.with(com.firebase.ui.auth.AuthUI.getApplicationContext()).load(AppUtil.buildChatImageUrl(otherUserId,
                        myUserId, message.getChildkey() + "." + AppUtil.firstNonNull(message.getm(), "jpg"),
                        AppUtil.firstNonNull(message.geti(), "d"), "Thumb", "oto")).placeholder(com.melleza.R.drawable.webicsq)
                        .thumbnail(.5f)
                        .clone()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.messageImageVreceiver);
            }
        }
    }


    /**
     * Keeps URLSpan's click handling and link color but draws the link without an underline.
     */
    private class NoUnderlineLinkSpan extends URLSpan {
        public NoUnderlineLinkSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass sets the link color and turns the underline on, so the line after it
            // must run second to switch the underline off.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
