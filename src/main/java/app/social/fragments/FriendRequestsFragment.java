package app.social.fragments;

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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.ProfileActivity;
import com.melleza.model.chat.Requests;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import com.firebase.ui.auth.AuthUI;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.ads.AppUtil;

public class FriendRequestsFragment extends Fragment {
    private View rootView;
    private RecyclerView requestList;
    private DatabaseReference requestsRef;
    private String userId, userName, photoUrl;
    private FirebaseAuth auth;
    private DatabaseReference usersRef, userActivityRef,activityRef;
    Query requestsQuery;
    private FirebaseRecyclerAdapter<Requests, RequestViewHolder> requestsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_requests, container, false);

        requestList = rootView.findViewById(R.id.requestList);
        requestList.setHasFixedSize(true);

        //Firebase
        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            getActivity().finish();
            return rootView;
        }
        userId = auth.getCurrentUser().getUid();
        userName = auth.getCurrentUser().getDisplayName();
        photoUrl = "d";
        // Shorten the photo URL to the form stored with friend entries
        if (photoUrl.contains("googleusercontent.com"))
            photoUrl = photoUrl.replace(".googleusercontent.com/", "*G").replace("https://", "");
        else if (photoUrl.contains("firebasestorage")) {
            String fileId = AppUtil.getUrlParam(photoUrl, "fname").replace(userId.substring(0, 5) + "_", "");
            String token = AppUtil.getUrlParam(photoUrl, "token");
            photoUrl = fileId + "&T=" + token;
        }

        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        requestsRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(userId).child("friend_requests");
        userActivityRef = FirebaseDatabase.getInstance().getReference().child("user_activity");
        activityRef = FirebaseDatabase.getInstance().getReference().child("user_activity");
        int requestsLimit;
        try {
            requestsLimit = Integer.parseInt(MainActivity.requestsDisplayLimit);
        } catch (NumberFormatException nfe) {
            requestsLimit = 20;
        }
        requestsQuery = requestsRef.orderByChild("d").limitToLast(requestsLimit);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        requestList.setHasFixedSize(true);

        requestList.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (requestsQuery == null) return;
        FirebaseRecyclerOptions<Requests> options =
                new FirebaseRecyclerOptions.Builder<Requests>()
                        .setQuery(requestsQuery, Requests.class)
                        .build();
        FirebaseRecyclerAdapter<Requests, RequestViewHolder> adapter =
                new FirebaseRecyclerAdapter<Requests, RequestViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull RequestViewHolder holder, int position, @NonNull Requests model) {
                        final String listUserId = getRef(position).getKey();
                        holder.itemView.setTag(model);
                        getRef(position).child("t").getRef().addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // A row bound again since then belongs to another request.
                                if (holder.itemView.getTag() != model) return;
                                if (dataSnapshot.exists()) {
                                    String requestType = AppUtil.firstNonNull(dataSnapshot.getValue(String.class), "S");
                                    holder.verifiedIcon.setVisibility(View.GONE);
                                    // Request received from this user
                                    if (requestType.equals("R")) {
                                        holder.receivedIcon.setVisibility(View.VISIBLE);
                                        holder.sentIcon.setVisibility(View.GONE);
                                        usersRef.child(listUserId).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }

                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if (holder.itemView.getTag() != model) return;
                                                String displayUserName = dataSnapshot.hasChild("N")
                                                        ? AppUtil.toTitleCase(AppUtil.firstNonNull(dataSnapshot.child("N").getValue(String.class), "anonymous"))
                                                        : "anonymous";
                                                String imageId = "d";
                                                String token = "d";
                                                String fileName = "d";
                                                String verified = "F";
                                                if (dataSnapshot.hasChild("I")) {
                                                    imageId = dataSnapshot.child("I").getValue(String.class);
                                                    model.setI(imageId);
                                                }
                                                if (dataSnapshot.hasChild("X")) {
                                                    token = AppUtil.firstNonNull(dataSnapshot.child("X").getValue(String.class), "d");
                                                }
                                                model.setX(token);
                                                if (dataSnapshot.hasChild("R")) {
                                                    fileName = AppUtil.firstNonNull(dataSnapshot.child("R").getValue(String.class), "d");
                                                }
                                                model.setR(fileName);
                                                if (dataSnapshot.hasChild("V")) {
                                                    verified = AppUtil.firstNonNull(dataSnapshot.child("V").getValue(String.class), "F");
                                                }
                                                holder.nameText.setText(displayUserName);
                                                String tagline = "Discussing NCERT Books";
                                                if (dataSnapshot.hasChild("T")) {
                                                    String taglineValue = AppUtil.firstNonNull(dataSnapshot.child("T").getValue(String.class), "d");
                                                    if (!"d".equals(taglineValue)) {
                                                        if (listUserId.contains("ncert_")) {
                                                            tagline = "Class " + taglineValue;
                                                        } else {
                                                            tagline = taglineValue;
                                                        }
                                                    }
                                                    holder.statusText.setText(tagline);
                                                }
                                                String finalTagline = tagline;
                                                Glide.with(AuthUI.getApplicationContext()).clear(holder.profileImage);
                                                holder.profileImage.setImageResource(R.drawable.webcircle);
                                                if (!"d".equals(imageId))
                                                    Glide.with(AuthUI.getApplicationContext())
                                                            .load(AppUtil.getProfileImageUrl(listUserId, fileName, imageId, token, "T"))
                                                            .placeholder(R.drawable.webcircle)
                                                            .thumbnail(0.5f)
                                                            .clone()
                                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                            .into(holder.profileImage);

                                                if (verified.contains("T"))
                                                    holder.verifiedIcon.setVisibility(View.VISIBLE);

                                                String finalImageId = imageId;
                                                String finalToken = token;
                                                String finalFileName = fileName;
                                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        final Dialog dialog = new Dialog(requireContext());
                                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        dialog.setContentView(R.layout.dialog_header_polygon);
                                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                        dialog.setCancelable(true);
                                                        TextView displayName = dialog.findViewById(R.id.reqUserName);
                                                        displayName.setText(displayUserName);
                                                        TextView profileTagline = dialog.findViewById(R.id.reqUserTagline);
                                                        profileTagline.setText(finalTagline);
                                                        ImageView profileImage = dialog.findViewById(R.id.reqUserImg);
                                                        Glide.with(AuthUI.getApplicationContext())
                                                                .load(AppUtil.getProfileImageUrl(listUserId, finalFileName, finalImageId, finalToken, "T"))
                                                                .placeholder(R.drawable.webcircle)
                                                                .thumbnail(0.5f)
                                                                .clone()
                                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                                .transform(new RoundedCorners(25))
                                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                                .into(profileImage);
                                                        final Button profile = dialog.findViewById(R.id.bt_profile);
                                                        profile.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                Intent intent = new Intent(getContext(), ProfileActivity.class);
                                                                intent.putExtra("visitUserId", listUserId);
                                                                if (MainActivity.isSignedIn)
                                                                    startActivity(intent);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        final Button accept = dialog.findViewById(R.id.bt_accept);
                                                        accept.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                String xUrl;
                                                                if (listUserId.contains("ncert_"))
                                                                    xUrl = "N";
                                                                else
                                                                    xUrl = "d";
                                                                if (model.getX().contains("googleusercontent.com")) {
                                                                    xUrl = model.getX().replace(".googleusercontent.com/", "*G").replace("https://", "");
                                                                } else if (model.getX().length() > 5) {
                                                                    String fileId = model.getR().replace(listUserId.substring(0, 5) + "_", "");
                                                                    String token = model.getI();
                                                                    xUrl = fileId + "&T=" + token;
                                                                }

                                                                HashMap<String, Object> friendsData = new HashMap<>();
                                                                friendsData.put("N", displayUserName.toLowerCase());
                                                                friendsData.put("d", ServerValue.TIMESTAMP);
                                                                friendsData.put("I", xUrl);
                                                                HashMap<String, Object> reverseFriendData = new HashMap<>();
                                                                reverseFriendData.put("N", AppUtil.firstWord(AppUtil.firstNonNull(userName, "anonymous").toLowerCase()));
                                                                reverseFriendData.put("d", ServerValue.TIMESTAMP);
                                                                reverseFriendData.put("I", photoUrl);
                                                                HashMap<String, Object> requestAccept = new HashMap<>();
                                                                requestAccept.put("f", userId);
                                                                requestAccept.put("t", "A");
                                                                requestAccept.put("b", "");

                                                                HashMap<String, Object> requestsDetailMap = new HashMap<>();
                                                                requestsDetailMap.put("user_activity/" + userId + "/friends/" + listUserId, friendsData);
                                                                requestsDetailMap.put("user_activity/" + listUserId + "/friends/" + userId, reverseFriendData);
                                                                requestsDetailMap.put("user_activity/" + userId + "/friend_requests/" + listUserId, null);
                                                                requestsDetailMap.put("user_activity/" + listUserId + "/friend_requests/" + userId, null);
                                                                requestsDetailMap.put("user_activity/" + listUserId + "/notifs/" + System.currentTimeMillis(), requestAccept);
                                                                FirebaseDatabase.getInstance().getReference().updateChildren(requestsDetailMap, new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                        if (!isAdded()) return;
                                                                        if (databaseError == null) {
                                                                            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), displayUserName + " is now your friend", Snackbar.LENGTH_LONG);
                                                                            View sbview = snackbar.getView();
                                                                            sbview.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.green_600));
                                                                            TextView textView = sbview.findViewById(R.id.snackbar_text);
                                                                            textView.setTextColor(Color.WHITE);
                                                                            snackbar.show();
                                                                        } else Toast.makeText(requireContext(), "Unable to add user as friend.", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        final Button reject = dialog.findViewById(R.id.bt_reject);
                                                        reject.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View view) {
                                                                Map<String, Object> requestsMap = new HashMap<>();
                                                                requestsMap.put("user_activity/" + userId + "/friend_requests/" + listUserId, null);
                                                                requestsMap.put("user_activity/" + listUserId + "/friend_requests/" + userId, null);
                                                                FirebaseDatabase.getInstance().getReference().updateChildren(requestsMap, new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                        if (!isAdded()) return;
                                                                        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "Request Declined", Snackbar.LENGTH_LONG);
                                                                        View sbview = snackbar.getView();
                                                                        sbview.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_700));
                                                                        TextView textView = sbview.findViewById(R.id.snackbar_text);
                                                                        textView.setTextColor(Color.WHITE);
                                                                        snackbar.show();
                                                                    }
                                                                });
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    // Request sent to this user
                                    if (requestType.equals("S")) {
                                        holder.receivedIcon.setVisibility(View.GONE);
                                        holder.sentIcon.setVisibility(View.VISIBLE);
                                        usersRef.child(listUserId).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }

                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if (holder.itemView.getTag() != model) return;
                                                String displayUserName = (dataSnapshot.hasChild("N") && dataSnapshot.child("N").exists())
                                                        && dataSnapshot.child("N").getValue(String.class) != null
                                                        ? AppUtil.toTitleCase(AppUtil.firstNonNull(dataSnapshot.child("N").getValue().toString(), "anonymous"))
                                                        : "Anonymous";
                                                String verified = "F";
                                                if ((dataSnapshot.hasChild("V") && dataSnapshot.child("V").exists())
                                                        && dataSnapshot.child("V").getValue(String.class) != null)
                                                    verified = AppUtil.firstNonNull(dataSnapshot.child("V").getValue().toString(), "F");
                                                String imageId = "d";
                                                if ((dataSnapshot.hasChild("I") && dataSnapshot.child("I").exists())
                                                        && dataSnapshot.child("I").getValue(String.class) != null)
                                                    imageId = AppUtil.firstNonNull(dataSnapshot.child("I").getValue().toString(), "d");
                                                String token = "d";
                                                if ((dataSnapshot.hasChild("X") && dataSnapshot.child("X").exists())
                                                        && dataSnapshot.child("X").getValue(String.class) != null)
                                                    token = AppUtil.firstNonNull(dataSnapshot.child("X").getValue().toString(), "d");
                                                String fileName = "d";
                                                if ((dataSnapshot.hasChild("R") && dataSnapshot.child("R").exists())
                                                        && dataSnapshot.child("R").getValue(String.class) != null)
                                                    fileName = AppUtil.firstNonNull(dataSnapshot.child("R").getValue().toString(), "d");
                                                String tagline = "d";
                                                if ((dataSnapshot.hasChild("T") && dataSnapshot.child("T").exists())
                                                        && dataSnapshot.child("T").getValue(String.class) != null)
                                                    tagline = AppUtil.firstNonNull(dataSnapshot.child("T").getValue().toString(), "d");

                                                if ("d".equals(tagline))
                                                    tagline = "Discussing NCERT Books";
                                                holder.nameText.setText(displayUserName);

                                                final String iFinalTagline = tagline.length() > 100 ? tagline.substring(0, 100) : tagline;
                                                if ("d".equals(tagline))
                                                    holder.statusText.setText("Discussing NCERT Books");
                                                else {

                                                    if(listUserId.contains("ncert_")){
                                                        holder.statusText.setText("Class "+tagline);
                                                    }
                                                    else{
                                                        holder.statusText.setText(iFinalTagline);
                                                    }

                                                }
                                                Glide.with(AuthUI.getApplicationContext()).clear(holder.profileImage);
                                                holder.profileImage.setImageResource(R.drawable.webcircle);
                                                if (!imageId.equals("d"))
                                                    Glide.with(AuthUI.getApplicationContext())
                                                            .load(AppUtil.getProfileImageUrl(listUserId, fileName, imageId, token, "T"))
                                                            .placeholder(R.drawable.webcircle)
                                                            .thumbnail(0.5f)
                                                            .clone()
                                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                            .into(holder.profileImage);

                                                if (verified.contains("T"))
                                                    holder.verifiedIcon.setVisibility(View.VISIBLE);

                                                String finalTagline2 = tagline;
                                                String finalImageId1 = imageId;
                                                String finalToken1 = token;
                                                String finalFileName1 = fileName;
                                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        final Dialog dialog = new Dialog(requireContext());
                                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        dialog.setContentView(R.layout.dialog_header_polygon);
                                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                        dialog.setCancelable(true);
                                                        TextView displayName = dialog.findViewById(R.id.reqUserName);
                                                        displayName.setText(displayUserName);
                                                        TextView profileTagline = dialog.findViewById(R.id.reqUserTagline);
                                                        profileTagline.setText(finalTagline2);
                                                        ImageView profileImage = dialog.findViewById(R.id.reqUserImg);
                                                        final Button accept = dialog.findViewById(R.id.bt_accept);
                                                        accept.setVisibility(View.GONE);
                                                        Glide.with(AuthUI.getApplicationContext())
                                                                .load(AppUtil.getProfileImageUrl(listUserId, finalFileName1, finalImageId1, finalToken1, "T"))
                                                                .placeholder(R.drawable.webcircle)
                                                                .thumbnail(0.5f)
                                                                .clone()
                                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                                .transform(new RoundedCorners(25))
                                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                                .into(profileImage);
                                                        final Button profile = dialog.findViewById(R.id.bt_profile);
                                                        profile.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                Intent intent = new Intent(getContext(), ProfileActivity.class);
                                                                intent.putExtra("visitUserId", listUserId);
                                                                if (MainActivity.isSignedIn)
                                                                    startActivity(intent);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        final Button reject = dialog.findViewById(R.id.bt_reject);
                                                        reject.setText("Cancel Request");
                                                        reject.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View view) {
                                                                Map<String, Object> requestsMap = new HashMap<>();
                                                                requestsMap.put("user_activity/" + userId + "/friend_requests/" + listUserId, null);
                                                                requestsMap.put("user_activity/" + listUserId + "/friend_requests/" + userId, null);
                                                                FirebaseDatabase.getInstance().getReference().updateChildren(requestsMap, new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                        if (!isAdded()) return;
                                                                        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "Sent Request Canceled", Snackbar.LENGTH_LONG);
                                                                        View sbview = snackbar.getView();
                                                                        sbview.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_700));
                                                                        TextView textView = sbview.findViewById(R.id.snackbar_text);
                                                                        textView.setTextColor(Color.WHITE);
                                                                        snackbar.show();
                                                                    }
                                                                });
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @NonNull
                    @Override
                    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.chat_request_single, parent, false);

                        RequestViewHolder viewHolder = new RequestViewHolder(view);
                        return viewHolder;
                    }
                };
        requestList.setAdapter(adapter);
        adapter.startListening();
        requestsAdapter = adapter;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestsAdapter != null) requestsAdapter.stopListening();
    }

    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, statusText;
        CircleImageView profileImage;
        ImageView receivedIcon, sentIcon, verifiedIcon;

        public RequestViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.r_profileName);
            profileImage = itemView.findViewById(R.id.r_profileImage);
            statusText = itemView.findViewById(R.id.r_profileStatus);
            receivedIcon = itemView.findViewById(R.id.receivedIcon);
            sentIcon = itemView.findViewById(R.id.sentIcon);
            verifiedIcon = itemView.findViewById(R.id.verifiedIcon);
        }
    }
}
