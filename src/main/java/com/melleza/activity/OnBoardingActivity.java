/*
 * Runs a multi-step preferences wizard: the presenter supplies the steps, a ViewPager shows one
 * fragment per step plus a final summary page, and paging stops at the first required step that is
 * still incomplete. The presenter calls back through refreshPages, onPageStateChanged and
 * selectPageByKey, which keep the cut-off page, the page strip and the Next and Back buttons in
 * step. On the summary page Next gathers the answers, stores them in shared preferences,
 * subscribes to messaging topics and posts them as JSON, then opens the main screen once the
 * request completes. A terms dialog is shown on every creation, and choosing Disagree finishes the
 * activity.
 */
package com.melleza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.ui.wizard.StepPagerStrip;

import java.util.List;
import java.util.Objects;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import base.BaseActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import onboarding.OnboardingView;
import onboarding.StepFragment;

import app.book.OnboardingFlow;

import com.google.gson.JsonObject;

import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.AppUtil;

import wizard.SetupWizard;
import wizard.Step;
import wizard.StepAnswer;
import wizard.WizardListener;

public class OnBoardingActivity extends BaseActivity implements OnboardingView, StepFragment.Listener, WizardListener {


    private final static String TAG = OnBoardingActivity.class.getSimpleName();
    private StepPagerStrip pageStrip;
    private ViewPager pager;
    private StepPagerAdapter pagerAdapter;
    private Button nextButton;
    private Button prevButton;
    private List<Step> pages;
    private SharedPreferences prefs;
    /**
     * Built with this activity at field initialisation, then attached in onCreate and detached in
     * onDestroy; it owns the steps and their saved state.
     */
    private SetupWizard presenter = new OnboardingFlow(this);
    /**
     * Set when the presenter jumps to a step by key; while set, Next reads Review and jumps
     * straight to the last reachable page instead of the next one.
     */
    private boolean reviewMode;
    /**
     * Tells the page-change listener to skip its reset once, so a programmatic jump keeps
     * reviewMode on.
     */
    private boolean pendingJump;
    /**
     * True during the two-second window after the first Back press on page 0; a second press
     * inside that window finishes the activity.
     */
    private boolean exitPending;
    /**
     * Created lazily by createAndShowProgress and reused afterwards; it stays null until the first
     * submission.
     */
    private ProgressDialog progressDialog = null;

    private void registerFcmToken() {


        // The token is fetched only when none is stored yet, so later launches skip the call; the
        // result arrives asynchronously, after onCreate has returned.
        if (!prefs.contains("FCMToken")) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }


                            // A literal "null" result is stored as "0", the same fallback
                            // readFcmToken returns when nothing is stored.
                            String fcmToken = (!"null".equals(task.getResult())) ? task.getResult() : "0";


                            // The fetch time and the token are written in two separate edits;
                            // apply writes to disk asynchronously but updates the in-memory values
                            // at once.
                            prefs.edit().putLong("lastFCM", System.currentTimeMillis()).apply();

                            prefs.edit().putString("FCMToken", fcmToken).apply();


                        }
                    });

        }
        // In debug builds this logs the stored value, which can still be "0" on a first run
        // because the fetch above may not have completed yet.
        if (AppConfig.DEBUG) {
            Log.e("FCMToken", readFcmToken());
        }
    }

    private void dismissIfShowing() {

        // Called from the network callback, which can arrive after the activity is destroyed; the
        // check keeps it from dismissing a dialog whose window is gone.
        if (!this.isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private String readFcmToken() {
        // Returns "0" when no token is stored, either because the fetch has not completed or
        // because it failed.
        return prefs.getString("FCMToken", "0");
    }

    // Limits paging to the first required step that is not completed yet.
    private boolean recalculateCutOffPage() {
        // Starting past the summary page means that, with every required step done, getCount's min
        // falls back to all steps plus the summary. Example: three steps where only index 1 is
        // required and unfinished give cut-off 1, so getCount is min(2, 4) = 2 and only pages 0
        // and 1 are reachable.
        int targetPage = pages.size() + 1;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).isRequired() && !pages.get(i).isCompleted()) {
                targetPage = i;
                break;
            }
        }
        // Returns whether the cut-off moved, so callers notify the adapter and redraw the buttons
        // only when the paging limit actually changes.
        if (pagerAdapter.getCutOffPage() != targetPage) {
            pagerAdapter.setCutOffPage(targetPage);
            return true;
        }
        return false;
    }

    private void createAndShowProgress() {
        // Built once, and cancelable by neither touch nor Back, so it stays up until
        // dismissIfShowing runs; the same dialog is also handed to the Ion request.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Fetching Books..");

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);

            progressDialog.setProgressStyle(R.drawable.infinite_progress);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void updateNavButtons() {

        int position = pager.getCurrentItem();
        // Index pages.size() is the summary page after the last step, so Next turns into a Finish
        // button there.
        if (position == pages.size()) {
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.color.voilet_350);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            nextButton.setBackgroundResource(R.color.amber_500);


            // Resets the text to the theme's medium appearance, undoing the Finish style when the
            // user moves back from the summary page.
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            nextButton.setTextAppearance(this, v.resourceId);
            // Next is disabled on the cut-off page, which is the first required unfinished step,
            // so the user cannot advance until it is completed.
            nextButton.setEnabled(position != pagerAdapter.getCutOffPage());
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout on the first page.
        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public SetupWizard getPresenter() {
        return presenter;
    }

    @Override
    public void selectPageByKey(String key) {
        // Searches from the last step backwards, so with duplicate keys the later step wins, and
        // nothing changes if no key matches. Both flags are set before setCurrentItem because the
        // page-change listener runs during that call and would otherwise clear reviewMode.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getKey().equals(key)) {
                pendingJump = true;
                reviewMode = true;
                pager.setCurrentItem(i);
                updateNavButtons();
                break;
            }
        }
    }

    @Override
    public Step findPageByKey(String key) {
        return presenter.findStep(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name matches the default shared preferences file, so values written here can be
        // read through the default preferences as well.
        prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        setContentView(R.layout.activity_onboarding);
        Toolbar toolbar = findViewById(R.id.onBoardToolbar);
        AppInfo.applyToolbarTheme(toolbar, Color.WHITE);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Your Preferences");

        // Shown on every creation, including recreation after rotation; I Agree only records
        // policyv1, and the wizard below is set up whichever button is chosen.
        new MaterialDialog.Builder(this)
                .title("Terms & Policies")
                .content(R.string.terms)
                .positiveText(" I Agree ")
                .theme(Theme.DARK)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        prefs.edit().putBoolean("policyv1", true).apply();

                    }
                })
                .negativeText("Disagree").onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                Toast.makeText(OnBoardingActivity.this, "You must agree to our terms and policies", Toast.LENGTH_SHORT).show();
                finish();
            }
        })
                .show();


        // A saved bundle carries "model" because onSaveInstanceState writes it there; state is
        // restored before attach so the presenter has it before it sees this view.
        if (savedInstanceState != null) {
            presenter.restoreState(Objects.requireNonNull(savedInstanceState.getBundle("model")));
        }

        presenter.attach(this);

        // pages is still null here, and getCount handles that by reporting one page at most.
        pagerAdapter = new StepPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pageStrip = findViewById(R.id.strip);
        pageStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // The strip may report a position past the reachable pages; clamping to getCount()
                // - 1 turns a tap beyond the cut-off into the last reachable page.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (pager.getCurrentItem() != position) {
                    pager.setCurrentItem(position);
                }
            }
        });

        nextButton = findViewById(R.id.next_button);
        prevButton = findViewById(R.id.prev_button);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageStrip.setCurrentPage(position);
                // A jump from selectPageByKey uses up the flag here and keeps reviewMode; any
                // other page change leaves review mode and redraws the buttons.
                if (pendingJump) {
                    pendingJump = false;
                    return;
                }
                reviewMode = false;
                updateNavButtons();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the summary page Next submits the answers; elsewhere it advances one page or,
                // in review mode, jumps to the last reachable page.
                if (pager.getCurrentItem() == pages.size()) {
                    if (pager.getCurrentItem() == pages.size()) {


                        createAndShowProgress();

                        // instantiateItem returns the fragment the adapter already holds for this
                        // position, which is the summary StepFragment from getItem; nothing is
                        // sent unless it is a StepFragment with non-null answers.
                        Object fragment = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if (fragment instanceof StepFragment) {
                            List<StepAnswer> answers = ((StepFragment) fragment).getAnswers();
                            if (answers != null) {
                                // The onboarded flag is set before the request, so it holds even
                                // if the upload later fails.
                                prefs.edit().putBoolean("isUserOnBoarded", true).apply();

                                JsonObject params = new JsonObject();

                                params.addProperty("p", "com.melleza");
                                params.addProperty("aID", "" + android.os.Build.VERSION.SDK_INT);
                                params.addProperty("dID", AppUtil.getDeviceId(OnBoardingActivity.this, true));
                                params.addProperty("vn", AppInfo.getVersionName(OnBoardingActivity.this));
                                params.addProperty("vc", "" + AppInfo.getVersionCode(OnBoardingActivity.this));
                                params.addProperty("deviceName", AppInfo.getDeviceName());

                                for (int i = 0; i < answers.size(); i++) {
                                    // Each label becomes a lower-case key with spaces turned into
                                    // underscores, so "Your State" becomes "your_state"; the
                                    // answer goes into both the JSON body and preferences under
                                    // that key.
                                    params.addProperty(answers.get(i).getLabel().replace(" ", "_").toLowerCase(), answers.get(i).getValue());
                                    prefs.edit().putString(answers.get(i).getLabel().replace(" ", "_").toLowerCase
                                            (), answers.get(i).getValue()).apply();
                                }
                                // These lookups need answers whose labels normalise to exactly
                                // these keys; if one is missing, get returns null and the call
                                // throws.
                                String subscribeTopic = params.get("using_app_for?").getAsString().replace("'", "").replace
                                        (" ", "_").toLowerCase();
                                params.get("your_state").getAsString().replace
                                        (" ", "_").toLowerCase();


                                // When the usage answer mentions exams, each exam in the
                                // preparing-for answer, split on ", ", becomes its own topic:
                                // "Exam A, Exam B" subscribes to exam_a and exam_b, and the main
                                // topic becomes govt_exams.
                                if (params.get("using_app_for?").getAsString().toLowerCase().contains("exams")) {
                                    subscribeTopic = params.get("preparing_for?").getAsString().replace
                                            (" ", "_").toLowerCase();
                                    String[] preparing_for = params.get("preparing_for?").getAsString().split(", ");
                                    for (int i = 0; i <= preparing_for.length - 1; i++) {
                                        FirebaseMessaging.getInstance().subscribeToTopic(preparing_for[i].replace
                                                (" ", "_").toLowerCase());
                                    }
                                    subscribeTopic = "govt_exams";
                                }
                                // Every submission also joins the all_users topic.
                                FirebaseMessaging.getInstance().subscribeToTopic(subscribeTopic);
                                FirebaseMessaging.getInstance().subscribeToTopic("all_users");


                                // The token can still be "0" if the asynchronous fetch in
                                // registerFcmToken has not finished or has failed.
                                params.addProperty("fcm", readFcmToken());

                                // The request runs asynchronously with the answers as its JSON
                                // body, and the callback below runs once it completes or fails.
                                Ion.with(OnBoardingActivity.this)
                                        .load("https://onboard-api.example/api/v1/onboard")
                                        .userAgent("NCERT Books A/v" + AppInfo.getVersionName(OnBoardingActivity.this))
                                        .progressDialog(progressDialog)
                                        .followRedirect(true)
                                        .setJsonObjectBody(params)
                                        .asString()
                                        .withResponse()
                                        .setCallback(new FutureCallback<Response<String>>() {

                                            @Override
                                            public void onCompleted(Exception ex, Response<String> result) {
                                                // Whether or not the request failed, the callback
                                                // dismisses the dialog, marks the user as uploaded
                                                // and opens the main screen; an error only changes
                                                // what is logged.
                                                dismissIfShowing();
                                                prefs.edit().putBoolean("isUserUploaded", true).apply();

                                                Intent intent = new Intent();
                                                intent.setClass(OnBoardingActivity.this, MainActivity.class);
                                                // CLEAR_TOP brings an existing main screen in this
                                                // task to the front and removes the activities above
                                                // it.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                finish();
                                                startActivity(intent);
                                                if (ex != null) {
                                                    if (AppConfig.DEBUG) {
                                                        Log.e("IONerror", ex.getLocalizedMessage());
                                                    }
                                                    ex.printStackTrace();
                                                    return;
                                                }
                                                if (AppConfig.DEBUG) {
                                                    System.out.println(result.getHeaders().code());
                                                    System.out.println(result.getResult());
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                else if (reviewMode) {
                    // Skips the remaining steps and goes to the last reachable page, which is the
                    // summary page when no required step is unfinished.
                    pager.setCurrentItem(pagerAdapter.getCount() - 1);
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager clamps -1 to page 0; the button is hidden there anyway.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        refreshPages();
        updateNavButtons();

        registerFcmToken();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back steps to the previous page; on page 0 the first press arms exitPending for
                // two seconds, and a second press within that window finishes the activity.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    exitPending = false;
                } else if (exitPending) {
                    finish();
                } else {
                    exitPending = true;
                    Toast.makeText(OnBoardingActivity.this
                            , "Touch BACK again to exit", Toast.LENGTH_SHORT).show();
                    // Created in onCreate on the main thread, so the Handler posts to the main
                    // looper that the listeners also run on.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the attach in onCreate, ending the presenter's link to this activity.
        presenter.detach(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "model", the key that onCreate reads back on recreation.
        outState.putBundle("model", presenter.saveState());
    }

    @Override
    public void refreshPages() {
        // pages must be replaced before the cut-off is recalculated and the adapter notified,
        // because getCount and getItem read pages directly; the strip count includes the summary
        // page.
        pages = presenter.getSteps();
        recalculateCutOffPage();
        pageStrip.setPageCount(pages.size() + 1);
        pagerAdapter.notifyDataSetChanged();
        updateNavButtons();
    }

    @Override
    public void onPageStateChanged(Step page) {
        // Only required steps affect the cut-off, so a change to an optional step skips
        // recalculation and redraw.
        if (page.isRequired()) {
            if (recalculateCutOffPage()) {
                pagerAdapter.notifyDataSetChanged();
                updateNavButtons();
            }
        }
    }

    /**
     * Serves one fragment per step plus a summary StepFragment at index pages.size(), and caps the
     * page count at cutOffPage + 1 so that no page past the first unfinished required step can be
     * reached.
     */
    public class StepPagerAdapter extends FragmentStatePagerAdapter {
        private int cutOffPage;
        private Fragment currentFragment;

        public StepPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position at or past pages.size() gets a fresh StepFragment, which is the summary
            // page.
            if (position >= pages.size()) {
                return new StepFragment();
            }
            return pages.get(position).getFragment();
        }

        @Override
        public int getCount() {
            // Example: five steps with cut-off 2 give min(3, 6) = 3 pages; with no pages yet, the
            // count is at most 1.
            return Math.min(cutOffPage + 1, pages != null ? pages.size() + 1 : 1);
        }

        // Only the current fragment keeps its position; the others are rebuilt on change.
        @Override
        public int getItemPosition(Object object) {
            return object == currentFragment ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the shown fragment so that getItemPosition keeps it in place across
            // notifyDataSetChanged.
            currentFragment = (Fragment) object;
        }

        public int getCutOffPage() {
            return cutOffPage;
        }

        public void setCutOffPage(int cutOffPage) {
            // recalculateCutOffPage passes only values from 0 to pages.size() + 1, so the negative
            // branch is not reached from this class.
            this.cutOffPage = cutOffPage < 0 ? Integer.MAX_VALUE : cutOffPage;
        }
    }
}
