/*
 * Searches stored user profiles by name prefix as the user types and lists the matches; tapping a
 * match opens a profile screen. onCreate wires the input watcher, the back button and the list,
 * and points usersRef at the "users" node. After that, each non-empty text change calls
 * searchUsers, which builds a fresh Firebase query and FirebaseRecyclerAdapter and swaps it into
 * the list. The searchAdapter field holds the current adapter, so the previous one can stop
 * listening on each new search and in onDestroy. searchIndicator is shown when a search starts and
 * hidden once rows bind or the data arrives.
 */
package com.melleza.library.live.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.belvetec.rememberedittext.RememberEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.AppUtil;
import com.melleza.library.live.model.ProfileInfo;
import com.melleza.library.live.profile.ProfileActivity;

import de.hdodenhof.circleimageview.CircleImageView;

public class SearchActivity extends AppCompatActivity
{
    EditText searchInput;
    private Toolbar toolbar;
    private ImageView backButton;
    private RecyclerView searchList;
    private DatabaseReference usersRef;
    private TextView notFoundText;
    ProgressBar searchIndicator;
    private FirebaseAuth auth;
    /**
     * The adapter currently attached to searchList, kept so searchUsers and onDestroy can stop its
     * listener; it is null until the first search runs.
     */
    private FirebaseRecyclerAdapter<ProfileInfo, ProfileViewHolder> searchAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = findViewById(R.id.search_appbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.appbar_search, null);
        ab.setCustomView(actionBarView);

        auth = FirebaseAuth.getInstance();
        // Without a signed-in user the shared sign-in flag is cleared and the screen closes.
        // finish() only requests the close, so the view setup below still runs in this call.
        if(auth.getCurrentUser() == null)
        {
            MainActivity.isSignedIn = false;
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }

        searchInput = (EditText) findViewById(R.id.serachInput);
        notFoundText = (TextView) findViewById(R.id.notFoundTV);
        backButton = findViewById(R.id.backButton);
        searchIndicator = findViewById(R.id.searchIndicator);

        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String searchBoxInput = searchInput.getText().toString();
                // Text containing any of these substrings closes the screen instead of searching.
                // The checks are case-sensitive, so "Covid" is not caught here and goes on to the
                // search.
                if(searchBoxInput.contains("sick") || searchBoxInput.contains("covid") || searchBoxInput.contains("disease")) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
                else if (searchBoxInput.contains("psycho") || searchBoxInput.matches("(?s).*\\bmad\\b.*")) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
                else if(!searchBoxInput.isEmpty()) {
                    searchIndicator.setVisibility(View.VISIBLE);
                    // Every keystroke runs a new query; nothing delays or batches consecutive
                    // changes.
                    searchUsers(searchBoxInput);


                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });

        searchList = (RecyclerView)findViewById(R.id.SearchList);
        // The list's own size does not depend on adapter contents, so adapter updates skip
        // re-measuring the RecyclerView.
        searchList.setHasFixedSize(true);
        searchList.setLayoutManager(new LinearLayoutManager(this));

        // searchUsers reads this field, so it must be assigned before the first text change
        // reaches the watcher.
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    /**
     * Every item is reported as handled. The clear-history item wipes RememberEditText's stored
     * entries for this context, confirms with a toast and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId() == R.id.menu_clear_search) {
            RememberEditText.clearCache(this);
            Toast.makeText(this, "search history cleared successfully.", Toast.LENGTH_SHORT).show();
            finish();
        }
        return true;
    }

    /**
     * Replaces the list's adapter with one bound to a new query for the given prefix; the watcher
     * only calls this with non-empty input.
     */
    final void searchUsers(String input)
    {
        // prefix search on the name field, at most 10 results
        Query queryuppertext = usersRef.orderByChild("N").startAt(input).endAt(input + "\uf8ff").limitToLast(10);
        FirebaseRecyclerOptions.Builder options1 = new FirebaseRecyclerOptions.Builder<>();
        options1.setQuery(queryuppertext, ProfileInfo.class);
        FirebaseRecyclerOptions options = options1.build();
        final FirebaseRecyclerAdapter<ProfileInfo,ProfileViewHolder> adapter = new FirebaseRecyclerAdapter<ProfileInfo, ProfileViewHolder>(options)
        {
            @Override
            protected void onBindViewHolder(@NonNull final ProfileViewHolder holder , final int position, @NonNull final ProfileInfo model)
            {
                // A missing name shows as "Anonymous". Stored names go through AppUtil.toTitleCase
                // before display.
                String n = (String) AppUtil.firstNonNull((Object)model.getN(), (Object)"Anonymous");
                String decodedN = AppUtil.toTitleCase(n);

                holder.nameText.setText(decodedN);

                // T drives the status line. A missing value becomes "d" and shows the fixed
                // discussion text. For keys containing "ncert_" it is a class label, so t "10"
                // gives "Class 10". Any other value is shown as stored.
                String t = (String) AppUtil.firstNonNull((Object)model.getT(), (Object)"d");
                if("d".equals(t)) {
                    holder.statusText.setText("Discussing NCERT Books");
                } else if(getRef(position).getKey().contains("ncert_")) {
                    holder.statusText.setText("Class "+t);
                } else {
                    holder.statusText.setText(t);
                }

                String userId = getRef(position).getKey();
                // Missing picture and token fields fall back to "" and "d" before the URL is
                // built.
                String profPic = (String) AppUtil.firstNonNull((Object)model.getR(), (Object)"");
                String thumbToken = (String) AppUtil.firstNonNull((Object)model.getI(), (Object)"d");
                String originalToken = (String) AppUtil.firstNonNull((Object)model.getX(), (Object)"d");
                String ppUrl = AppUtil.getProfileImageUrl(userId, profPic, thumbToken, originalToken, "T");

                // The request uses the application context, which ties it to the app's lifecycle
                // rather than this activity's. The placeholder shows until the image arrives.
                RequestBuilder<Drawable> thumbnail = Glide.with(getApplicationContext())
                        .load(ppUrl)
                        .placeholder(R.drawable.webcircle);
                thumbnail.thumbnail(0.5f);
                thumbnail.centerCrop().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.profileImage);

                ImageView vIC = holder.verifiedIcon;
                // Recycled rows may still show the icon from an earlier user, so it is reset
                // first; only a V value containing "T" makes it visible.
                vIC.setVisibility(View.GONE);
                if(model.getV() != null && model.getV().contains("T")) {
                    vIC.setVisibility(View.VISIBLE);
                } else {
                    vIC.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The key is looked up again at tap time, using the position captured when
                        // the row was bound.
                        String profUserId = getRef(position).getKey();

                        Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                        profileIntent.putExtra("visitUserId", profUserId);
                        startActivity(profileIntent);
                    }
                });
                // Hiding the indicator on each bind ends the spinner as soon as the first row
                // appears, before onDataChanged runs.
                searchIndicator.setVisibility(View.GONE);

            }

            @NonNull
            @Override
            public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView adds the row itself; the parent
                // is passed only so the row's layout params resolve.
                View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_single_profile_display,parent,false);
                ProfileViewHolder viewHolder = new ProfileViewHolder((view));
                return viewHolder;
            }

            @Override
            public void onDataChanged() {
                // Once the results have loaded; with none, the not-found text shows.
                searchIndicator.setVisibility(View.GONE);
                notFoundText.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };
        // The previous text's adapter stops listening when this one replaces it.
        if (searchAdapter != null) searchAdapter.stopListening();
        // startListening comes after setAdapter, so the first results arrive in a list that is
        // already attached. Until it is called, the adapter fetches nothing.
        searchAdapter = adapter;
        searchList.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the last search's listener. The field is null if no search was ever run.
        if (searchAdapter != null) searchAdapter.stopListening();
    }

    // ProfileViewHolder Class
    public static class ProfileViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Looked up once per inflated row, so binding a recycled row does not repeat findViewById.
         */
        TextView nameText, statusText;
        CircleImageView profileImage;
        ImageView verifiedIcon;

        public ProfileViewHolder(View itemView)
        {
            super(itemView);

            nameText = itemView.findViewById(R.id.all_user_name);
            statusText = itemView.findViewById(R.id.all_user_status);
            profileImage = itemView.findViewById(R.id.all_user_profile_img);
            verifiedIcon = itemView.findViewById(R.id.verifiedIcon);
        }
    }

}
