/*
 * Shows a reply thread in a RecyclerView, one Message per row, using the same two-bubble layout as
 * the main chat. onBindViewHolder checks the Firebase user first, then loads the sender's avatar
 * and colours their first name by its first letter. It shows the own or the other-party bubble by
 * comparing getf() with the current uid, and fills it by kind code: "X" or "Z" show a removal
 * notice, "T" shows text, and "I" loads an image through Glide. auth comes from onCreateViewHolder
 * and context from each holder's constructor, so both are set before the first bind. Taps and long
 * presses go to OnReplyClickListener, and the caller's list grows at the front, at the end or just
 * before its last item.
 */
package com.melleza.library.live.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.melleza.library.live.model.Message;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ReplyThreadAdapter extends RecyclerView.Adapter<ReplyThreadAdapter.ReplyViewHolder> {
    /**
     * Glide loader used for the avatar on every row; chat images use a Glide instance tied to the
     * application context instead.
     */
    private final RequestManager requestManager;
    /**
     * The caller's list, kept by reference, so the add methods change it directly and row N reads
     * element N.
     */
    private List<Message> messages;
    /**
     * Passed as the second argument to the chat image URL builder, after the sender's id.
     */
    private String chatId;
    Context context;
    /**
     * Looked up by letter: index 0 is for names with no Latin letter, and 1 to 26 are for a to z.
     */
    private String[] avatarColors ={"#fc3692","#f5b71e","#7eebff","#66e712","#ab316f","#f91f05","#9f5e51","#9467dc","#5acc96","#9ec87d",
            "#e1de0b","#45e1c5","#1cd0c1","#0b9d8b","#f75bd5","#ce32e0","#f65d51","#33b777","#a002a8","#b3aabe","#fc3692","#c69376","#80c9da","#038b73",
            "#259d40","#88e31d","#86996c","#6f9ef6","#b690d0","#2f8a6b","#c2c012","#9918c9","#6d5912","#2bc803","#83d10b","#779867","#55c644","#b92123","#ed68f6",
            "#77af47","#dbb391","#b10944","#19733a","#dd9443","#f52549","#d13d32","#28c4b9"};
    private String zeroId = "0";

    // Listener for click event
    private OnReplyClickListener listener;
    private ReplyCallback callback;

    /**
     * Set in onCreateViewHolder, which runs before any bind that reads it.
     */
    private FirebaseAuth auth;

    public ReplyThreadAdapter(RequestManager requestManager, List<Message> messages, String chatId, OnReplyClickListener o, ReplyCallback callback) {
        this.requestManager = requestManager;
        this.messages = messages;
        this.listener = o;
        this.callback=callback;
        this.chatId = chatId;
    }

    public class ReplyViewHolder extends RecyclerView.ViewHolder {

        TextView receiverMessageText, senderMessageText, senderTime, receiverTime, senderReplyText, receiverReplyText;
        TextView receiverName;

        CircleImageView userImage;
        TextView userId;
        ImageView senderImage,receiverImage;
        LinearLayout senderParent,receiverParent;

        ReplyViewHolder(View itemView) {
            super(itemView);

            senderReplyText = itemView.findViewById(R.id.senderReplyTxt);

            receiverReplyText = itemView.findViewById(R.id.receiverReplyTxt);

            senderMessageText = itemView.findViewById(R.id.senderMessageText);

            receiverMessageText = itemView.findViewById(R.id.receiverMessageText);

            userImage=itemView.findViewById(R.id.messageUserImage);
            userId=itemView.findViewById(R.id.messageUserID);

            receiverName=itemView.findViewById(R.id.receiverName);

            receiverTime = itemView.findViewById(R.id.receiverTime);

            senderTime = itemView.findViewById(R.id.senderTime);

            senderImage = itemView.findViewById(R.id.messageImageVsender);

            receiverImage = itemView.findViewById(R.id.messageImageVreceiver);

            senderParent = itemView.findViewById(R.id.parentSender);

            receiverParent = itemView.findViewById(R.id.parentReceiver);

            // Each new holder overwrites the adapter-wide context; the bind uses it to close the
            // activity on sign-out.
            context = itemView.getContext();
        }



        /**
         * Rewires the listeners on each bind so they hold the current message. Taps on the images,
         * the avatar and the name all go to onItemClick, and the view passed in tells them apart.
         */
        public void bind(Message item, OnReplyClickListener listener, ReplyCallback callback) {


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

            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(userImage, getAdapterPosition(), item);
                }

            });
            receiverName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(receiverName, getAdapterPosition(), item);
                }

            });

           itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The long press passes the userId view, not the row, along with the position
                    // read at press time, and always consumes the event.
                    listener.onItemLongClick(userId, getAdapterPosition(), item);

                    return true;
                }
            });


        }
    }
    /**
     * Inserts a batch just before the current last message, which stays last: with 5 messages and
     * 3 new, the new ones take indexes 4 to 6 and the old last moves to 7. The list must already
     * hold a message, because an empty list gives index -1.
     */
    public void addMessagesBeforeLast(List<Message> newmessages){
        final int i=messages.size();

        messages.addAll(i-1,newmessages);

        notifyItemRangeInserted( i-1,newmessages.size());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBindViewHolder(ReplyViewHolder holder, int position) {
        // Listeners are attached before the sign-in check, so they are set even when the rest of
        // the bind is skipped.
        holder.bind(messages.get(position), listener,callback);
        // A signed-out user closes the hosting activity and the row is left unfilled; the static
        // isSignedIn flag is written on both paths and gates the rest.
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
            // A missing sender id becomes "deleted", which matches no uid, so the row shows on the
            // other-party side; a missing kind code becomes "X" and shows as removed by admin.
            final String messageFromid = (String) AppUtil.firstNonNull((m.getf()), "deleted");

            final String chatref = (String) AppUtil.firstNonNull(m.getc(), "X");

            // Reset first, then replaced further down with the first word of getn(), or Anonymous
            // when the name is missing.
            holder.receiverName.setText("Anonymous");
            final String name = (String) AppUtil.firstNonNull(m.getn(), "Anonymous");
            String imgurl = (String) AppUtil.firstNonNull(m.getu(), "d");

            if (((String) AppUtil.firstNonNull(m.getu(), "d")).contains("&T=")) {
                RequestBuilder<Drawable> g = requestManager.load(AppUtil.getProfileImageUrl(messageFromid, AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.firstNonNull(m.getu(), "d"), "ref"), AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.firstNonNull(m.getu(), "d"), "T"), "", "T")).placeholder(R.drawable.webcircle);
                g.thumbnail(0.5f);
                g.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).clone().into(holder.userImage);
            } else {
                RequestBuilder<Drawable> g = requestManager.load(AppUtil.getProfileImageUrl(messageFromid, "", "", (String) AppUtil.firstNonNull(m.getu(), "d"), "O")).placeholder(R.drawable.webcircle);
                g.thumbnail(0.5f);
                g.clone().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.userImage);
            }

            // A limit of 2 splits off only the first word, so "Maya Lopez" shows Maya; a name
            // starting with a space gives an empty first word.
            final String[] splitList = name.split(" ", 2);
            holder.receiverName.setText(splitList[0]);

            // name colour picked by the first letter of the first name
            String initial = splitList[0].replaceAll("[^a-zA-Z]", "").toLowerCase(Locale.ROOT);
            String color = avatarColors[0];
            if (initial.length() > 0) {
                // Everything but a-z and A-Z was stripped and the rest lowercased, so this char
                // lies between 'a' (97) and 'z' (122). 'm' is 109, which gives 109 - 97 + 1 = 13;
                // with no letter at all the index stays 0.
                int i = initial.substring(0, 1).toCharArray()[0];

                i = (i - 97) + 1;
                color = avatarColors[i];
            }

            holder.receiverName.setTextColor(Color.parseColor(color));

            // Both sides get the same time text, because which bubble shows is decided only below.
            holder.receiverTime.setText((CharSequence) AppUtil.firstNonNull((new SimpleDateFormat("hh:mm a")).format(m.gett()), "00:00"));
            holder.senderTime.setText((CharSequence) AppUtil.firstNonNull((new SimpleDateFormat("hh:mm a")).format(m.gett()), "00:00"));
            // Rows are recycled, so both bubbles, the name and the avatar are hidden first. The
            // avatar then shows only on other-party rows, and the name only on their text and
            // image rows; any other kind code leaves everything hidden.
            holder.receiverParent.setVisibility(View.GONE);
            holder.senderParent.setVisibility(View.GONE);
            holder.receiverName.setVisibility(View.GONE);
            holder.userImage.setVisibility(View.GONE);

            // "X": removed by admin, "Z": deleted by its sender
            if ("X".equals(chatref) || "Z".equals(chatref)) {
                holder.senderImage.setVisibility(View.GONE);
                holder.receiverImage.setVisibility(View.GONE);
                holder.senderMessageText.setVisibility(View.VISIBLE);
                holder.receiverMessageText.setVisibility(View.VISIBLE);


                if (messageFromid.equals(currentUserId)) {
                    // Notices are italic; the text branch sets the typeface back to normal for a
                    // row that is reused later.
                    holder.senderMessageText.setTypeface(holder.senderMessageText.getTypeface(), Typeface.ITALIC);
                    if("X".equals(chatref)) {
                        holder.senderMessageText.setText("Message removed by Admin\nWarning: Violation of guidelines may leads to " +
                                "account termination.\n\nMore at https://help.example/classroom?q=guidelines");
                    }
                    else
                    {
                        holder.senderMessageText.setText("You deleted this message");
                    }
                    LinkifyCompat.addLinks(holder.senderMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    stripUnderlines(holder.senderMessageText);
                    holder.senderParent.setVisibility(View.VISIBLE);
                } else {
                    // The other party's notice still shows their avatar but not their name.
                    holder.userImage.setVisibility(View.VISIBLE);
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
                holder.senderReplyText.setVisibility(View.GONE);
                // Only text rows touch the reply text views, and they hide both.
                holder.receiverReplyText.setVisibility(View.GONE);

                holder.senderImage.setVisibility(View.GONE);
                holder.receiverImage.setVisibility(View.GONE);
                holder.senderMessageText.setVisibility(View.VISIBLE);
                holder.receiverMessageText.setVisibility(View.VISIBLE);

                if (messageFromid.equals(currentUserId)) {
                    // Set to normal explicitly, because a recycled row may still be italic from a
                    // notice.
                    holder.senderMessageText.setTypeface(holder.senderMessageText.getTypeface(), Typeface.NORMAL);
                    holder.senderMessageText.setText((CharSequence) AppUtil.firstNonNull(m.getm(), ""));
                    LinkifyCompat.addLinks(holder.senderMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    stripUnderlines(holder.senderMessageText);
                    holder.senderParent.setVisibility(View.VISIBLE);
                } else {
                    holder.receiverMessageText.setTypeface(holder.receiverMessageText.getTypeface(), Typeface.NORMAL);
                    holder.userImage.setVisibility(View.VISIBLE);
                    holder.receiverName.setVisibility(View.VISIBLE);
                    holder.receiverMessageText.setText((CharSequence) AppUtil.firstNonNull(m.getm(), ""));
                    Linkify.addLinks(holder.receiverMessageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    stripUnderlines(holder.receiverMessageText);
                    holder.receiverParent.setVisibility(View.VISIBLE);
                }


            } else if ("I".equals(chatref)) {
                // image message

                holder.senderMessageText.setVisibility(View.GONE);
                holder.receiverMessageText.setVisibility(View.GONE);
                holder.senderImage.setVisibility(View.VISIBLE);
                holder.receiverImage.setVisibility(View.VISIBLE);

                // The body holds the file extension and geti() a token; key k7 with body png gives
                // k7.png, and missing values fall back to jpg and d.
                String imageExtension = (String) AppUtil.firstNonNull(m.getm(), "jpg");
                String thumbToken = (String) AppUtil.firstNonNull(m.geti(), "d");

                if (messageFromid.equals(currentUserId)) {
                    // Both branches build the URL from the sender's id, then chatId, then "group"
                    // as the last argument. The one-to-one adapter swaps the two ids depending on
                    // the sender instead.
                    RequestBuilder<Drawable> g = Glide.with(AuthUI.getApplicationContext()).load(AppUtil.buildChatImageUrl(messageFromid, chatId, m.getChildkey() + "." + imageExtension, thumbToken, "Thumb", "group")).placeholder(R.drawable.webicsq);
                    g.thumbnail(0.5f);
                    g.clone().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.senderImage);

                    holder.senderParent.setVisibility(View.VISIBLE);
                } else {
                    holder.userImage.setVisibility(View.VISIBLE);
                    holder.receiverName.setVisibility(View.VISIBLE);
                    RequestBuilder<Drawable> g = Glide.with(AuthUI.getApplicationContext()).load(AppUtil.buildChatImageUrl(messageFromid, chatId, m.getChildkey() + "." + imageExtension, thumbToken, "Thumb", "group")).placeholder(R.drawable.webicsq);
                    g.thumbnail(0.5f);
                    g.clone().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.receiverImage);

                    holder.receiverParent.setVisibility(View.VISIBLE);
                }

            }


        }
    }




    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Same layout for every row, holding both bubbles; binding picks the side.
        View view =LayoutInflater.from(parent.getContext()).inflate(R.layout.single_message_layout,parent,false);
        auth= FirebaseAuth.getInstance();
        return new ReplyViewHolder(view);
    }

    /**
     * Appends and announces just the new last row: with 10 messages it lands at index 10.
     */
    public void addMessage(Message message){
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Prepends a batch: with 10 shown and 5 new, the new ones take indexes 0 to 4 and one range
     * starting at 0 is announced.
     */
    public void addMessages(List<Message> newmessages){
        final int i=messages.size();

        messages.addAll(0,newmessages);

        // When MainActivity.isDebug is set, logs the old size and the batch size, for example
        // i:10|n:5.
        if(MainActivity.isDebug) {
            Log.e("inserted","i:"+i+"|n:"+newmessages.size());
        }

        notifyItemRangeInserted(0,newmessages.size());
    }
    // Replaces link spans with ones drawn without underline
    private void stripUnderlines(TextView textView) {
        // Copies the text into a new Spannable, replaces each URLSpan with one that has the same
        // URL and range, and sets the copy back; text with no links comes back unchanged.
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
     * Keeps URLSpan's click handling and colour and turns off only the underline when drawing.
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

    /**
     * onItemClick gets taps on the images, the avatar and the name, and onItemLongClick gets long
     * presses on a row.
     */
    public  interface OnReplyClickListener {
        // custom event
        void onItemClick(View view, int position, Message item);
        void onItemLongClick(View view, int position, Message item);
        void onItemAction(View view, int position, Message item);
    }
    /**
     * Declares no methods; the adapter only stores the instance and hands it to bind.
     */
    public  interface  ReplyCallback {
    }
}
