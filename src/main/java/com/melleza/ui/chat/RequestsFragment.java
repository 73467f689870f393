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
import com.melleza.utils.CircleImageView;

import util.Helper;

import java.util.HashMap;
import java.util.Map;

import o1.G_2;

public class RequestsFragment extends Fragment {
    private RecyclerView recyclerView;
    private View rootView;
    private FirebaseAuth auth;
    private String userId, userName, photoUrl;
    private DatabaseReference friendRequestsRef, usersRef, activityRef, activityRefCopy;
    Query requestQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_requests, container, false);

        recyclerView = rootView.findViewById(R.id.requestList);
        recyclerView.setHasFixedSize(true);

        auth = FirebaseAuth.getInstance();
        if (auth.h() == null) {
            MainActivity.isActive = false;
            getActivity().finish();
        }
        userId = auth.h().R0();
        userName = auth.h().getDisplayName();
        String photo = "d";
        if(photo.contains("googleusercontent.com")){
            photo = photo.replace(".googleusercontent.com/","*G")
                    .replace("https://","");
        }else if(photo.contains("firebasestorage")){
            String fileName = Helper.getUrlParam(photo, "fname");
            String photoRemove = userId.substring(0,5)+"_";
            photo = fileName.replace(photoRemove,"")+"&T="+Helper.getUrlParam(photo, "token");
        }
        photoUrl = photo;
        usersRef = FirebaseDatabase.c().f().child("users");
        friendRequestsRef = FirebaseDatabase.c().f().child("user_activity").child(userId).child("friend_requests");
        activityRef = FirebaseDatabase.c().f().child("user_activity");
        activityRefCopy = FirebaseDatabase.c().f().child("user_activity");

        String limit = MainActivity.listLimit;
        int limitNo = 20;
        try{
            limitNo=Integer.parseInt(limit);

        }catch (NumberFormatException ignored){}
        requestQuery = friendRequestsRef.n("d").m(limitNo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.G2(true);
        linearLayoutManager.F2(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseRecyclerOptions<Requests> options = new FirebaseRecyclerOptions.Builder<Requests>().setQuery(requestQuery, Requests.class).a();

        FirebaseRecyclerAdapter<Requests, RequestViewHolder> adapter = new FirebaseRecyclerAdapter<Requests, RequestViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final RequestViewHolder holder, int position, @NonNull Requests requests) {
                final String users_id = getRef(position).z();

                getRef(position).child("t").i().d(new s3.j_2() {
                    @Override
                    public void g(DataSnapshot snapshot) {
                        if (snapshot.c()) {
                            String sent = (String) snapshot.getValue(String.class);
                            String status = (String)Helper.orDefault(sent,"S");
                            holder.verifiedIconView.setVisibility(View.GONE);

                            if(status.equals("R")){
                                holder.receivedIconView.setVisibility(View.VISIBLE);
                                holder.sentIconView.setVisibility(View.GONE);
                                usersRef.child(users_id).d(new s3.j_2() {
                                    @Override
                                    public void g(DataSnapshot requestSnapshot) {
                                        String displayName = "anonymous";
                                        String i = "d";
                                        String x = "d";
                                        String r = "d";
                                        String v = "F";
                                        String tagLine="Discussing NCERT Books";

                                        if (requestSnapshot.hasChild("N")) {
                                            displayName = (String)Helper.orDefault((String)requestSnapshot.child("N").getValue(String.class),"anonymous");
                                            displayName = Helper.formatName(displayName);
                                        }
                                        if (requestSnapshot.hasChild("I")) {
                                            i = (String)requestSnapshot.child("I").getValue(String.class);
                                            requests.setI(i);
                                        }
                                        if (requestSnapshot.hasChild("X")) {
                                            x = (String)Helper.orDefault((String)requestSnapshot.child("X").getValue(String.class),"d");
                                        }
                                        requests.setX(x);
                                        if (requestSnapshot.hasChild("R")) {
                                            r = (String)Helper.orDefault((String)requestSnapshot.child("R").getValue(String.class),"d");
                                        }
                                        requests.setR(r);
                                        if (requestSnapshot.hasChild("V")) {
                                            v = (String)Helper.orDefault((String)requestSnapshot.child("V").getValue(String.class),"F");
                                        }

                                        holder.nameView.setText(displayName);
                                        if(requestSnapshot.hasChild("T")){
                                            tagLine = (String) Helper.orDefault((String)requestSnapshot.child("T").getValue(String.class), "d");
                                            if(!"d".equals(tagLine)) {
                                                if (users_id.contains("ncert_")) {
                                                    tagLine = "Class "+tagLine;
                                                }
                                            }else{tagLine="Discussing NCERT Books";}
                                            holder.statusView.setText(tagLine);
                                        }

                                        String imageName=i;
                                        if (!"d".equals(imageName)) {
                                            com.bumptech.glide.Glide.with(D1.b_2.d())
                                                    .load(Helper.getImageUrl(users_id, r, imageName, x, "T"))
                                                    .V(R.drawable.webcircle)
                                                    .J0(0.5f)
                                                    .c()
                                                    .f(h1.j_2.e)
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
                                                com.bumptech.glide.Glide.with(D1.b_2.d())
                                                        .load(Helper.getImageUrl(users_id, finalR, finalI, finalX, "T"))
                                                        .V(R.drawable.webcircle)
                                                        .J0(0.5f)
                                                        .c()
                                                        .L0(q1.k_2.i())
                                                        .g0(new G_2(25))
                                                        .f(h1.j_2.e)
                                                        .into(reqUserImg);

                                                final Button buttonProfile = dialog.findViewById(R.id.bt_profile);
                                                buttonProfile.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                                        profileIntent.putExtra("visitUserId", users_id);
                                                        if (MainActivity.isActive) {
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
                                                        friendsMap.put("d", s3.h_2.a);
                                                        friendsMap.put("I", apStr);

                                                        Map reqFromFriendMap = new HashMap();
                                                        reqFromFriendMap.put("N", Helper.normalizeName(userName.toLowerCase()));
                                                        reqFromFriendMap.put("d", s3.h_2.a);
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

                                                        FirebaseDatabase.c().f().updateChildren(reqFromFriendMap2, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable s3.b_2 error, @NonNull DatabaseReference ref) {
                                                                if (error != null) {
                                                                    Toast.makeText(requireContext(), "Unable to add user as friend.", Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "" + finalDisplayName + " is now your friend", 0);
                                                                    View sbView = mSnackbar.G();
                                                                    sbView.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.green_600));
                                                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                    textView.setTextColor(Color.WHITE);
                                                                    mSnackbar.W();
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

                                                        FirebaseDatabase.c().f().updateChildren(reqFromFriendData, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable s3.b_2 error, @NonNull DatabaseReference ref) {
                                                                Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "" + "Request Declined", 0);
                                                                View sbView = mSnackbar.G();
                                                                sbView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.red_700));
                                                                TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                textView.setTextColor(Color.WHITE);
                                                                mSnackbar.W();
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
                                    public void a(s3.b_2 firebaseError) {
                                    }
                                });


                            }
                            if(status.equals("S")){
                                holder.receivedIconView.setVisibility(View.GONE);
                                holder.sentIconView.setVisibility(View.VISIBLE);

                                usersRef.child(users_id).d(new s3.j_2() {
                                    @Override
                                    public void g(DataSnapshot requestSnapshot) {
                                        String displayName = "Anonymous";
                                        String tagLine = "";
                                        String photo = "d";
                                        String photoX = "d";
                                        String photoR = "d";
                                        String photoV = "F";
                                        String tagLine1 = "d";

                                        if (requestSnapshot.hasChild("N") && requestSnapshot.child("N").c() && requestSnapshot.child("N").getValue(String.class) != null) {
                                            displayName = requestSnapshot.child("N").g().toString();
                                            displayName = (String)Helper.orDefault(displayName,"anonymous");
                                            displayName=Helper.formatName(displayName);
                                        }
                                        if (requestSnapshot.hasChild("V") && requestSnapshot.child("V").c() && requestSnapshot.child("V").getValue(String.class) != null) {
                                            photoV = requestSnapshot.child("V").g().toString();
                                            photoV = (String)Helper.orDefault(photoV,"F");
                                        }
                                        if (requestSnapshot.hasChild("I") && requestSnapshot.child("I").c() && requestSnapshot.child("I").getValue(String.class) != null) {
                                            photo = requestSnapshot.child("I").g().toString();
                                            photo = (String)Helper.orDefault(photo,"d");
                                        }
                                        if (requestSnapshot.hasChild("X") && requestSnapshot.child("X").c() && requestSnapshot.child("X").getValue(String.class) != null) {
                                            photoX = requestSnapshot.child("X").g().toString();
                                            photoX = (String)Helper.orDefault(photoX,"d");
                                        }
                                        if (requestSnapshot.hasChild("R") && requestSnapshot.child("R").c() && requestSnapshot.child("R").getValue(String.class) != null) {
                                            photoR = requestSnapshot.child("R").g().toString();
                                            photoR = (String)Helper.orDefault(photoR,"d");
                                        }
                                        if (requestSnapshot.hasChild("T") && requestSnapshot.child("T").c() && requestSnapshot.child("T").getValue(String.class) != null) {
                                            tagLine1 = requestSnapshot.child("T").g().toString();
                                            tagLine1 = (String)Helper.orDefault(tagLine1,"d");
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
                                        if (!photo.equals("d")) {
                                            com.bumptech.glide.Glide.with(D1.b_2.d())
                                                    .load(Helper.getImageUrl(users_id, photoR, photo, photoX, "T"))
                                                    .V(R.drawable.webcircle)
                                                    .J0(0.5f)
                                                    .c()
                                                    .f(h1.j_2.e)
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

                                                com.bumptech.glide.Glide.with(D1.b_2.d())
                                                        .load(Helper.getImageUrl(users_id, finalPhotoR, finalPhoto, finalPhotoX, "T"))
                                                        .V(R.drawable.webcircle)
                                                        .J0(0.5f)
                                                        .c()
                                                        .L0(q1.k_2.i())
                                                        .g0(new G_2(25))
                                                        .f(h1.j_2.e)
                                                        .into(reqUserImg);

                                                final Button buttonProfile = dialog.findViewById(R.id.bt_profile);
                                                buttonProfile.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                                        profileIntent.putExtra("visitUserId", users_id);
                                                        if (MainActivity.isActive) {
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

                                                        FirebaseDatabase.c().f().updateChildren(reqFromFriendData, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable s3.b_2 error, @NonNull DatabaseReference ref) {
                                                                Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "" + "Sent Request Canceled", 0);
                                                                View sbView = mSnackbar.G();
                                                                sbView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_700));
                                                                TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                textView.setTextColor(Color.WHITE);
                                                                mSnackbar.W();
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
                                    public void a(s3.b_2 firebaseError) {
                                    }
                                });
                            }

                        }
                    }

                    @Override
                    public void a(s3.b_2 firebaseError) {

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
