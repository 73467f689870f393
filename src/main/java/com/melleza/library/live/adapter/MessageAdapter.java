/*
 * Shows one chat's messages in a RecyclerView. Every row has an own-message bubble and an
 * other-party bubble, and onBindViewHolder shows one of them by comparing the message's getf()
 * with the signed-in Firebase uid. The kind code from getc() picks the content: "X" or "Z" show a
 * removal notice, "T" shows linkified text, and "I" loads an image with Glide. onCreateViewHolder
 * sets auth and each holder's constructor sets context, and both happen before the first bind. A
 * long press on one's own message offers a local delete that rebinds the row, and image taps go to
 * OnMessageClickListener.
 */
package com.melleza.library.live.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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
import com.melleza.library.live.model.Message;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Glide loader used only for images in the current user's own messages; images from the other
     * party go through a Glide instance tied to the application context.
     */
    private final RequestManager requestManager;

    /**
     * Display-ordered backing list, kept by reference from the constructor, so addMessage and
     * addMessages also change the caller's list and row N always reads element N.
     */
    List<Message> messages;

    /**
     * Handed to the chat image URL builder together with the current uid; which of the two comes
     * first depends on who sent the image.
     */
    final String chatId;
    /**
     * Assigned by each view holder's constructor, so each new holder overwrites it; it is cast to
     * Activity to close the screen when nobody is signed in.
     */
    Context context;

    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind, so onBindViewHolder and
     * the long-click handler can use it.
     */
    FirebaseAuth auth;

    private String zeroId="0";

    // Listener for click event
    private OnMessageClickListener listener;

    public MessageAdapter(RequestManager requestManager, List<Message> messages, String chatId, OnMessageClickListener o) {
        this.requestManager = requestManager;
        this.messages = messages;
        this.chatId=chatId;
        this.listener = o;
    }


    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // One layout serves every row and holds both bubbles, so no view types are needed; binding
        // decides which side shows.
        View view =LayoutInflater.from(parent.getContext()).inflate(R.layout.single_message_layout,parent,false);
        auth= FirebaseAuth.getInstance();

        return new MessageViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return messages.size();
    }



    /**
     * Appends to the end and announces just that row: with 10 messages the new one lands at index
     * 10 and rows 0 to 9 are not rebound.
     */
    public void addMessage(Message message){
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Prepends a batch such as older history: with 10 shown and 5 new, the new ones take indexes 0
     * to 4, the old ones move to 5 to 14, and one inserted range starting at 0 is announced.
     */
    public void addMessages(List<Message> newmessages){
        final int i=messages.size();

        messages.addAll(0,newmessages);

        notifyItemRangeInserted(0,newmessages.size());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        // Listeners are wired before the sign-in check, so they are attached even when the rest of
        // the bind is skipped.
        holder.bind(messages.get(position),listener);

        // A signed-out user closes the hosting activity and the row stays unfilled; the static
        // MainActivity.isSignedIn flag is written on both paths and then gates the rest.
        if(auth.getCurrentUser()==null){
            MainActivity.isSignedIn=false;
            ((Activity)context).finish();
        }
        else
        {
            MainActivity.isSignedIn=true;
        }

        if(MainActivity.isSignedIn) {
            final String currentUserId = auth.getCurrentUser().getUid();
            final Message m = messages.get(position);
            // Fallbacks decide odd rows: a missing sender id becomes "deleted", which never equals
            // a uid, so the row goes to the other-party side; a missing kind code becomes "X" and
            // shows as removed by admin.
            final String messageFromid = (String) AppUtil.firstNonNull(m.getf(),"deleted");
            final String chatref= (String) AppUtil.firstNonNull(m.getc(),"X");

            // Rows are recycled, so anything a branch may change is reset here first: both bubbles
            // hidden and both typefaces normal. Each known kind code then shows one side; any
            // other code leaves both hidden.
            holder.receiverName.setText("Anonymous");
            holder.senderTime.setText((CharSequence) AppUtil.firstNonNull((new SimpleDateFormat("hh:mm a")).format(m.gett()), "00:00"));
            holder.receiverTime.setText((CharSequence) AppUtil.firstNonNull((new SimpleDateFormat("hh:mm a")).format(m.gett()), "00:00"));
            holder.userImage.setVisibility(View.GONE);
            holder.receiverName.setVisibility(View.GONE);
            holder.senderParent.setVisibility(View.GONE);
            holder.receiverParent.setVisibility(View.GONE);
            holder.senderMessageText.setTypeface(holder.senderMessageText.getTypeface(), Typeface.NORMAL);
            holder.receiverMessageText.setTypeface(holder.receiverMessageText.getTypeface(), Typeface.NORMAL);

            // "X": removed by admin, "Z": deleted by its sender
            if ("X".equals(chatref) || "Z".equals(chatref)) {

                holder.senderImage.setVisibility(View.GONE);
                holder.receiverImage.setVisibility(View.GONE);
                holder.senderMessageText.setVisibility(View.VISIBLE);
                holder.receiverMessageText.setVisibility(View.VISIBLE);


                // The sender of a removed message sees the longer admin notice with a help link;
                // everyone else sees one short line.
                if (messageFromid.equals(currentUserId)) {
                    holder.senderMessageText.setTypeface(holder.senderMessageText.getTypeface(), Typeface.ITALIC);
                    if("X".equals(chatref)) {
                        holder.senderMessageText.setText("Message removed by Admin\nWarning: Violation of guidelines may leads to " +
                                "account termination.\n\nMore at https://help.example/classroom?q=guidelines");
                    }
                    else
                    {
                        holder.senderMessageText.setText("You deleted this message");
                    }

                    // stripUnderlines must run after linkifying, because it only rewrites URL
                    // spans that already exist.
                    LinkifyCompat.addLinks(holder.senderMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    stripUnderlines(holder.senderMessageText);

                    holder.senderParent.setVisibility(View.VISIBLE);
                } else {
                    holder.receiverMessageText.setTypeface(holder.receiverMessageText.getTypeface(), Typeface.ITALIC);
                    if("X".equals(chatref)) {
                        holder.receiverMessageText.setText("Message removed by Admin");
                    }
                    else
                    {
                        holder.receiverMessageText.setText("This message was deleted");
                    }
                    Linkify.addLinks(holder.receiverMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    stripUnderlines(holder.receiverMessageText);
                    holder.receiverParent.setVisibility(View.VISIBLE);

                }


            } else if ("T".equals(chatref)) {
                // text message
                holder.senderImage.setVisibility(View.GONE);
                holder.receiverImage.setVisibility(View.GONE);
                holder.senderMessageText.setVisibility(View.VISIBLE);
                holder.receiverMessageText.setVisibility(View.VISIBLE);

                if (messageFromid.equals(currentUserId)) {
                    holder.senderParent.setVisibility(View.VISIBLE);
                    // A null body shows as empty text; only web URLs are linked here, while the
                    // notice branches also link email addresses.
                    holder.senderMessageText.setText((CharSequence) AppUtil.firstNonNull(m.getm(), ""));
                    LinkifyCompat.addLinks(holder.senderMessageText, Linkify.WEB_URLS);
                    stripUnderlines(holder.senderMessageText);
                } else {
                    holder.receiverParent.setVisibility(View.VISIBLE);
                    holder.receiverMessageText.setText((CharSequence) AppUtil.firstNonNull(m.getm(), ""));
                    LinkifyCompat.addLinks(holder.receiverMessageText, Linkify.WEB_URLS);
                    stripUnderlines(holder.receiverMessageText);
                }


            } else if ("I".equals(chatref)) {
                // image message

                holder.senderMessageText.setVisibility(View.GONE);
                holder.receiverMessageText.setVisibility(View.GONE);
                holder.senderImage.setVisibility(View.VISIBLE);
                holder.receiverImage.setVisibility(View.VISIBLE);

                // For images the message body holds the file extension and geti() a token; child
                // key k7 with body png gives the file name k7.png, and missing values fall back to
                // jpg and d.
                String imageExtension = (String) AppUtil.firstNonNull(m.getm(), "jpg");
                String thumbToken = (String) AppUtil.firstNonNull(m.geti(), "d");

                if (messageFromid.equals(currentUserId)) {
                    holder.senderParent.setVisibility(View.VISIBLE);
                    // For one's own image the uid is the first argument and chatId the second; the
                    // other-party branch passes them the other way round.
                    RequestBuilder<Drawable> g = requestManager.load(AppUtil.buildChatImageUrl(currentUserId, chatId, m.getChildkey() + "." + imageExtension, thumbToken, "Thumb", "oto")).placeholder(R.drawable.webicsq);

                    g.thumbnail(0.5f);
                    // clone() gives this load its own copy of the builder before the cache
                    // strategy and target are set.
                    g.clone().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.senderImage);
                } else {


                    holder.receiverParent.setVisibility(View.VISIBLE);
                    RequestBuilder<Drawable> g = Glide.with(AuthUI.getApplicationContext()).load(AppUtil.buildChatImageUrl(chatId, currentUserId, m.getChildkey() + "." + imageExtension, thumbToken, "Thumb", "oto")).placeholder(R.drawable.webicsq);
                    g.thumbnail(0.5f);
                    g.clone().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.receiverImage);
                }

            }
        }
    }

    // Replaces link spans with ones drawn without underline
    private void stripUnderlines(TextView textView) {
        // Copies the text into a new Spannable, swaps each URLSpan for one with the same URL and
        // range, and sets the copy back; text with no links is set back unchanged.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }



    /**
     * Keeps URLSpan's click handling and link colour and turns off only the underline when
     * drawing.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView senderImageMax,senderImageThumb,senderSize,receiverSize,receiverImageMax,receiverImageThumb,senderMessageText,receiverMessageText;
        CircleImageView userImage;
        TextView receiverName,receiverTime,senderTime;
        ImageView senderImage,receiverImage;
        LinearLayout senderHolder,receiverHolder,senderParent,receiverParent;
        TextView userId;


        public MessageViewHolder(View itemView) {
            super(itemView);

            senderImageMax = itemView.findViewById(R.id.senderImgMax);
            senderImageThumb = itemView.findViewById(R.id.senderImgThumb);
            senderSize = itemView.findViewById(R.id.senderSize);
            receiverImageMax = itemView.findViewById(R.id.receiverImgMax);
            receiverImageThumb = itemView.findViewById(R.id.receiverImgThumb);
            receiverSize = itemView.findViewById(R.id.receiverSize);
            senderMessageText = itemView.findViewById(R.id.senderMessageText);
            receiverMessageText = itemView.findViewById(R.id.receiverMessageText);
            userImage = itemView.findViewById(R.id.messageUserImage);
            receiverName = itemView.findViewById(R.id.receiverName);
            receiverTime = itemView.findViewById(R.id.receiverTime);
            senderTime = itemView.findViewById(R.id.senderTime);
            senderHolder = itemView.findViewById(R.id.senderHolder);
            receiverHolder = itemView.findViewById(R.id.receiverHolder);
            senderImage = itemView.findViewById(R.id.messageImageVsender);

            senderParent = itemView.findViewById(R.id.parentSender);
            receiverImage = itemView.findViewById(R.id.messageImageVreceiver);
            receiverParent = itemView.findViewById(R.id.parentReceiver);
            userId = itemView.findViewById(R.id.messageUserID);
            // Every holder writes its own context into the adapter-wide field.
            context = itemView.getContext();
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // Checks that the position still fits the list. NO_POSITION (-1) passes this
                    // check, makes get throw, and lands in the catch below.
                    if (messages.size()>getAdapterPosition()) {

                        try {
                            String senderId = messages.get(getAdapterPosition()).getf();
                            // Only the sender gets the menu; on other messages the long press is
                            // still consumed and nothing appears.
                            if (senderId.equals(auth.getCurrentUser().getUid())) {
                                PopupMenu popup = new PopupMenu(itemView.getContext(), itemView);

                                popup.getMenuInflater()
                                        .inflate(R.menu.send_message_menu, popup.getMenu());

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (item.getItemId() == R.id.message_delete) {
                                            // Delete only changes the kind code in memory to "Z"
                                            // and rebinds the row, which then reads "You deleted
                                            // this message"; this handler writes nothing
                                            // elsewhere.
                                            messages.get(getAdapterPosition()).setc("Z");
                                            notifyItemChanged(getAdapterPosition());

                                        } else {
                                            return false;
                                        }
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        } catch (Exception e) { }

                    }

                    // Returning true marks every long press as handled, so no ordinary click
                    // follows it.
                    return true;

                }
            });

        }



        /**
         * Runs on every bind so the listeners hold the message now in the row; the position is
         * read when the tap happens, not at bind time.
         */
        public void bind(final Message item, final OnMessageClickListener listener) {
            senderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(senderImage, getAdapterPosition(), item);
                }

            });
            receiverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(receiverImage, getAdapterPosition(), item);
                }

            });

        }
    }


    /**
     * Gets taps on either image view, with the view tapped, its current adapter position and the
     * message bound there.
     */
    public  interface OnMessageClickListener {
        // custom event
        void onItemClick(View view, int position, Message item);
    }
}
