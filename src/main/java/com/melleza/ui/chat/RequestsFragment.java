package com.melleza.ui.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.ProfileActivity;
import com.melleza.model.chat.Requests;
import de.hdodenhof.circleimageview.CircleImageView;

import app.ads.AppUtil;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.melleza.utils.MyApplication;

import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class RequestsFragment extends Fragment {
    private RecyclerView recyclerView;
    private View rootView;
    private FirebaseAuth auth;
    private String userId, userName, photoUrl;
    private DatabaseReference friendRequestsRef, usersRef, activityRef, activityRefCopy;
    Query requestQuery;
    private FirebaseRecyclerAdapter<Requests, RequestViewHolder> startedAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_requests, container, false);

        recyclerView = rootView.findViewById(R.id.requestList);
        recyclerView.setHasFixedSize(true);

        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            getActivity().finish();
            return rootView;
        }
        userId = auth.getCurrentUser().getUid();
        userName = auth.getCurrentUser().getDisplayName();
        String photo = "d";
        if(photo.contains("googleusercontent.com")){
            photo = photo.replace(".googleusercontent.com/","*G")
                    .replace("https://","");
        }else if(photo.contains("firebasestorage")){
            String fileName = AppUtil.getUrlParam(photo, "fname");
            String photoRemove = userId.substring(0,5)+"_";
            photo = fileName.replace(photoRemove,"")+"&T="+AppUtil.getUrlParam(photo, "token");
        }
        photoUrl = photo;
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        friendRequestsRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(userId).child("friend_requests");
        activityRef = FirebaseDatabase.getInstance().getReference().child("user_activity");
        activityRefCopy = FirebaseDatabase.getInstance().getReference().child("user_activity");

        String limit = MainActivity.requestsDisplayLimit;
        int limitNo = 20;
        try{
            limitNo=Integer.parseInt(limit);

        }catch (NumberFormatException ignored){}
        requestQuery = friendRequestsRef.orderByChild("d").limitToLast(limitNo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (requestQuery == null) return;

        FirebaseRecyclerOptions<Requests> options = new FirebaseRecyclerOptions.Builder<Requests>().setQuery(requestQuery, Requests.class).build();

        FirebaseRecyclerAdapter<Requests, RequestViewHolder> adapter = new FirebaseRecyclerAdapter<Requests, RequestViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final RequestViewHolder holder, int position, @NonNull Requests requests) {
                final String users_id = getRef(position).getKey();
                holder.itemView.setTag(requests);

                getRef(position).child("t").getRef().addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A row bound again since then belongs to another request.
                        if (holder.itemView.getTag() != requests) return;
                        if (snapshot.exists()) {
                            String requestType = snapshot.getValue(String.class);
                            String status = AppUtil.firstNonNull(requestType,"S");
                            holder.verifiedIconView.setVisibility(View.GONE);

                            if(status.equals("R")){
                                holder.receivedIconView.setVisibility(View.VISIBLE);
                                holder.sentIconView.setVisibility(View.GONE);
                                usersRef.child(users_id).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot requestSnapshot) {
                                        if (holder.itemView.getTag() != requests) return;
                                        String displayName = "anonymous";
                                        String i = "d";
                                        String x = "d";
                                        String r = "d";
                                        String v = "F";
                                        String tagLine="Discussing NCERT Books";

                                        if (requestSnapshot.hasChild("N")) {
                                            displayName = AppUtil.firstNonNull(requestSnapshot.child("N").getValue(String.class),"anonymous");
                                            displayName = AppUtil.toTitleCase(displayName);
                                        }
                                        if (requestSnapshot.hasChild("I")) {
                                            i = (String)requestSnapshot.child("I").getValue(String.class);
                                            requests.setI(i);
                                        }
                                        if (requestSnapshot.hasChild("X")) {
                                            x = AppUtil.firstNonNull(requestSnapshot.child("X").getValue(String.class),"d");
                                        }
                                        requests.setX(x);
                                        if (requestSnapshot.hasChild("R")) {
                                            r = AppUtil.firstNonNull(requestSnapshot.child("R").getValue(String.class),"d");
                                        }
                                        requests.setR(r);
                                        if (requestSnapshot.hasChild("V")) {
                                            v = AppUtil.firstNonNull(requestSnapshot.child("V").getValue(String.class),"F");
                                        }

                                        holder.nameView.setText(displayName);
                                        if(requestSnapshot.hasChild("T")){
                                            tagLine = AppUtil.firstNonNull(requestSnapshot.child("T").getValue(String.class), "d");
                                            if(!"d".equals(tagLine)) {
                                                if (users_id.contains("ncert_")) {
                                                    tagLine = "Class "+tagLine;
                                                }
                                            }else{tagLine="Discussing NCERT Books";}
                                            holder.statusView.setText(tagLine);
                                        }

                                        String imageName=i;
                                        com.bumptech.glide.Glide.with(MyApplication.getInstance()).clear(holder.avatarView);
                                        holder.avatarView.setImageResource(R.drawable.webcircle);
                                        if (!"d".equals(imageName)) {
                                            com.bumptech.glide.Glide.with(MyApplication.getInstance())
                                                    .load(AppUtil.getProfileImageUrl(users_id, r, imageName, x, "T"))
                                                    .placeholder(R.drawable.webcircle)
                                                    .thumbnail(0.5f)
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                    .into(holder.avatarView);
                                        }
                                        if (v.contains("T")) {
                                            holder.verifiedIconView.setVisibility(View.VISIBLE);
                                        }
                                        final String finalDisplayName = displayName;
                                        final String finalI = i;
                                        final String finalX = x;
                                        final String finalR = r;
                                        final String finalTagLine = tagLine;
                                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                final Dialog dialog = new Dialog(requireContext());
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.dialog_header_polygon);
                                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                dialog.setCancelable(true);
                                                TextView dialogTitle = dialog.findViewById(R.id.reqUserName);
                                                dialogTitle.setText(finalDisplayName);
                                                TextView dialogTagLine = dialog.findViewById(R.id.reqUserTagline);
                                                dialogTagLine.setText(finalTagLine);

                                                ImageView reqUserImg = dialog.findViewById(R.id.reqUserImg);
                                                com.bumptech.glide.Glide.with(MyApplication.getInstance())
                                                        .load(AppUtil.getProfileImageUrl(users_id, finalR, finalI, finalX, "T"))
                                                        .placeholder(R.drawable.webcircle)
                                                        .thumbnail(0.5f)
                                                        .centerCrop()
                                                        .transition(DrawableTransitionOptions.withCrossFade())
                                                        .transform(new RoundedCorners(25))
                                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                        .into(reqUserImg);

                                                final Button buttonProfile = dialog.findViewById(R.id.bt_profile);
                                                buttonProfile.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                                        profileIntent.putExtra("visitUserId", users_id);
                                                        if (MainActivity.isSignedIn) {
                                                            startActivity(profileIntent);
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                });
                                                final Button buttonAccept = dialog.findViewById(R.id.bt_accept);
                                                buttonAccept.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        String apStr = "d";
                                                        if (users_id.contains("ncert_")) {
                                                            apStr = "N";
                                                        }
                                                        if (requests.getX().contains("googleusercontent.com")) {
                                                            apStr = requests.getX().replace(".googleusercontent.com/", "*G")
                                                                    .replace("https://", "");
                                                        } else if (requests.getX().length() > 5) {
                                                            String photoRemove = users_id.substring(0, 5) + "_";
                                                            apStr = requests.getR().replace(photoRemove, "");
                                                            apStr = apStr + "&T=" + requests.getI();
                                                        }
                                                        Map friendsMap = new HashMap();
                                                        friendsMap.put("N", finalDisplayName.toLowerCase());
                                                        friendsMap.put("d", ServerValue.TIMESTAMP);
                                                        friendsMap.put("I", apStr);

                                                        Map reqFromFriendMap = new HashMap();
                                                        reqFromFriendMap.put("N", AppUtil.firstWord(AppUtil.firstNonNull(userName, "anonymous").toLowerCase()));
                                                        reqFromFriendMap.put("d", ServerValue.TIMESTAMP);
                                                        reqFromFriendMap.put("I", photoUrl);

                                                        Map selectedFriendMap = new HashMap();
                                                        selectedFriendMap.put("f", userId);
                                                        selectedFriendMap.put("t", "A");
                                                        selectedFriendMap.put("b", "");

                                                        // Add both friend entries, clear both request entries and notify the sender in one update
                                                        Map reqFromFriendMap2 = new HashMap();
                                                        reqFromFriendMap2.put("user_activity/" + userId + "/friends/" + users_id, friendsMap);
                                                        reqFromFriendMap2.put("user_activity/" + users_id + "/friends/" + userId, reqFromFriendMap);
                                                        reqFromFriendMap2.put("user_activity/" + userId + "/friend_requests/" + users_id, null);
                                                        reqFromFriendMap2.put("user_activity/" + users_id + "/friend_requests/" + userId, null);
                                                        reqFromFriendMap2.put("user_activity/" + users_id + "/notifs/" + System.currentTimeMillis(), selectedFriendMap);

                                                        FirebaseDatabase.getInstance().getReference().updateChildren(reqFromFriendMap2, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                                                if (!isAdded()) return;
                                                                if (error != null) {
                                                                    Toast.makeText(requireContext(), "Unable to add user as friend.", Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "" + finalDisplayName + " is now your friend", Snackbar.LENGTH_LONG);
                                                                    View sbView = mSnackbar.getView();
                                                                    sbView.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.green_600));
                                                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                    textView.setTextColor(Color.WHITE);
                                                                    mSnackbar.show();
                                                                }
                                                            }
                                                        });

                                                        dialog.dismiss();
                                                    }
                                                });
                                                final Button buttonReject = dialog.findViewById(R.id.bt_reject);
                                                buttonReject.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        final Map reqFromFriendData = new HashMap();
                                                        reqFromFriendData.put("user_activity/" + userId + "/friend_requests/" + users_id, null);
                                                        reqFromFriendData.put("user_activity/" + users_id + "/friend_requests/" + userId, null);

                                                        FirebaseDatabase.getInstance().getReference().updateChildren(reqFromFriendData, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                                                if (!isAdded()) return;
                                                                Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "" + "Request Declined", Snackbar.LENGTH_LONG);
                                                                View sbView = mSnackbar.getView();
                                                                sbView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.red_700));
                                                                TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                textView.setTextColor(Color.WHITE);
                                                                mSnackbar.show();
                                                            }
                                                        });
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialog.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                    }
                                });


                            }
                            if(status.equals("S")){
                                holder.receivedIconView.setVisibility(View.GONE);
                                holder.sentIconView.setVisibility(View.VISIBLE);

                                usersRef.child(users_id).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot requestSnapshot) {
                                        if (holder.itemView.getTag() != requests) return;
                                        String displayName = "Anonymous";
                                        String tagLine = "";
                                        String photo = "d";
                                        String photoX = "d";
                                        String photoR = "d";
                                        String photoV = "F";
                                        String tagLine1 = "d";

                                        if (requestSnapshot.hasChild("N") && requestSnapshot.child("N").exists() && requestSnapshot.child("N").getValue(String.class) != null) {
                                            displayName = requestSnapshot.child("N").getValue().toString();
                                            displayName = AppUtil.firstNonNull(displayName,"anonymous");
                                            displayName=AppUtil.toTitleCase(displayName);
                                        }
                                        if (requestSnapshot.hasChild("V") && requestSnapshot.child("V").exists() && requestSnapshot.child("V").getValue(String.class) != null) {
                                            photoV = requestSnapshot.child("V").getValue().toString();
                                            photoV = AppUtil.firstNonNull(photoV,"F");
                                        }
                                        if (requestSnapshot.hasChild("I") && requestSnapshot.child("I").exists() && requestSnapshot.child("I").getValue(String.class) != null) {
                                            photo = requestSnapshot.child("I").getValue().toString();
                                            photo = AppUtil.firstNonNull(photo,"d");
                                        }
                                        if (requestSnapshot.hasChild("X") && requestSnapshot.child("X").exists() && requestSnapshot.child("X").getValue(String.class) != null) {
                                            photoX = requestSnapshot.child("X").getValue().toString();
                                            photoX = AppUtil.firstNonNull(photoX,"d");
                                        }
                                        if (requestSnapshot.hasChild("R") && requestSnapshot.child("R").exists() && requestSnapshot.child("R").getValue(String.class) != null) {
                                            photoR = requestSnapshot.child("R").getValue().toString();
                                            photoR = AppUtil.firstNonNull(photoR,"d");
                                        }
                                        if (requestSnapshot.hasChild("T") && requestSnapshot.child("T").exists() && requestSnapshot.child("T").getValue(String.class) != null) {
                                            tagLine1 = requestSnapshot.child("T").getValue().toString();
                                            tagLine1 = AppUtil.firstNonNull(tagLine1,"d");
                                        }

                                        if("d".equals(tagLine1)){
                                            tagLine1 = "Discussing NCERT Books";
                                        }

                                        holder.nameView.setText(displayName);
                                        if(tagLine1.length()>100) {
                                            tagLine = tagLine1.substring(0, 100);
                                        }else{
                                            tagLine = tagLine1;
                                        }
                                        if("d".equals(tagLine1)){
                                            holder.statusView.setText("Discussing NCERT Books");
                                        }else {
                                            if (users_id.contains("ncert_")) {
                                                holder.statusView.setText("Class "+tagLine1);
                                            }else{
                                                holder.statusView.setText(tagLine);
                                            }
                                        }
                                        com.bumptech.glide.Glide.with(MyApplication.getInstance()).clear(holder.avatarView);
                                        holder.avatarView.setImageResource(R.drawable.webcircle);
                                        if (!photo.equals("d")) {
                                            com.bumptech.glide.Glide.with(MyApplication.getInstance())
                                                    .load(AppUtil.getProfileImageUrl(users_id, photoR, photo, photoX, "T"))
                                                    .placeholder(R.drawable.webcircle)
                                                    .thumbnail(0.5f)
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                    .into(holder.avatarView);
                                        }
                                        if (photoV.contains("T")) {
                                            holder.verifiedIconView.setVisibility(View.VISIBLE);
                                        }

                                        final String finalDisplayName = displayName;
                                        final String finalPhoto = photo;
                                        final String finalPhotoX = photoX;
                                        final String finalPhotoR = photoR;
                                        final String finalTagLine1 = tagLine1;
                                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                final Dialog dialog = new Dialog(requireContext());
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.dialog_header_polygon);
                                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                dialog.setCancelable(true);
                                                TextView dialogTitle = dialog.findViewById(R.id.reqUserName);
                                                dialogTitle.setText(finalDisplayName);
                                                TextView dialogTagLine = dialog.findViewById(R.id.reqUserTagline);
                                                dialogTagLine.setText(finalTagLine1);

                                                ImageView reqUserImg = dialog.findViewById(R.id.reqUserImg);
                                                final Button buttonAccept = dialog.findViewById(R.id.bt_accept);
                                                buttonAccept.setVisibility(View.GONE);

                                                com.bumptech.glide.Glide.with(MyApplication.getInstance())
                                                        .load(AppUtil.getProfileImageUrl(users_id, finalPhotoR, finalPhoto, finalPhotoX, "T"))
                                                        .placeholder(R.drawable.webcircle)
                                                        .thumbnail(0.5f)
                                                        .centerCrop()
                                                        .transition(DrawableTransitionOptions.withCrossFade())
                                                        .transform(new RoundedCorners(25))
                                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                        .into(reqUserImg);

                                                final Button buttonProfile = dialog.findViewById(R.id.bt_profile);
                                                buttonProfile.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                                        profileIntent.putExtra("visitUserId", users_id);
                                                        if (MainActivity.isSignedIn) {
                                                            startActivity(profileIntent);
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                });
                                                final Button buttonReject = dialog.findViewById(R.id.bt_reject);
                                                buttonReject.setText("Cancel Request");
                                                buttonReject.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        final Map reqFromFriendData = new HashMap();
                                                        reqFromFriendData.put("user_activity/" + userId + "/friend_requests/" + users_id, null);
                                                        reqFromFriendData.put("user_activity/" + users_id + "/friend_requests/" + userId, null);

                                                        FirebaseDatabase.getInstance().getReference().updateChildren(reqFromFriendData, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                                                if (!isAdded()) return;
                                                                Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "" + "Sent Request Canceled", Snackbar.LENGTH_LONG);
                                                                View sbView = mSnackbar.getView();
                                                                sbView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_700));
                                                                TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                textView.setTextColor(Color.WHITE);
                                                                mSnackbar.show();
                                                            }
                                                        });

                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                    }
                                });
                            }

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {

                    }
                });

            }

            @NonNull
            @Override
            public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_request_single, parent, false);
                return new RequestViewHolder(view);
            }
        };

        recyclerView.setAdapter(adapter);
        adapter.startListening();
        startedAdapter = adapter;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (startedAdapter != null) startedAdapter.stopListening();
    }

    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, statusView;
        CircleImageView avatarView;
        ImageView verifiedIconView, receivedIconView, sentIconView;

        public RequestViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.r_profileName);
            avatarView = view.findViewById(R.id.r_profileImage);
            statusView = view.findViewById(R.id.r_profileStatus);
            receivedIconView = view.findViewById(R.id.receivedIcon);
            sentIconView = view.findViewById(R.id.sentIcon);
            verifiedIconView = view.findViewById(R.id.verifiedIcon);
        }
    }

}
