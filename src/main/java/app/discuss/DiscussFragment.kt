/*
 * Shows the discussion area: a login button when there is no usable session, or a pager of chat
 * tabs when a Firebase user is signed in and chat is allowed on this device. Chat is turned off
 * for rooted devices, for emulators, and when the device id is ten characters or fewer. For a
 * signed-in user, checkAccountStatus watches users/<uid> for the flag, block and suspension
 * fields, checks control/blockedDevice for this device, starts presence tracking and refreshes the
 * messaging token at most once every 72 hours. A ban or suspension leads to signOutUser, which
 * writes the sign-out state before it returns to MainActivity.
 */
package app.discuss

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.melleza.MainActivity
import com.melleza.R
import com.melleza.activity.chat.FirebaseUIActivity
import com.melleza.utils.ConnectivityHelper
import app.adapter.TabsPagerAdapter
import app.ads.AppConfig
import app.ads.AppUtil
import app.ads.DeviceCheck
import java.util.HashMap
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

/**
 * Implements ConnectivityListener so that ConnectivityHelper can call warnIfOffline; onResume
 * registers this fragment as that listener.
 */
class DiscussFragment : Fragment(), ConnectivityHelper.ConnectivityListener {

    private lateinit var mAuth: FirebaseAuth
    private lateinit var userDatabaseReference: DatabaseReference
    private lateinit var loggedUserId: String
    private lateinit var mViewPager: ViewPager
    private lateinit var mTabLayout: TabLayout
    private lateinit var mTabsPagerAdapter: TabsPagerAdapter
    private lateinit var mSharedPreferences: SharedPreferences
    private lateinit var loginButton: Button
    private var backPressedOnce = false
    /**
     * Set only in onCreateView, for rooted devices and emulators; once it is true, neither
     * onCreateView nor authListener shows the tabs.
     */
    private var restricted = false
    /**
     * Written through setAccountFlagged when the user record has "Vm" equal to "T".
     */
    private var accountFlagged = false
    private var loginRequested = false
    /**
     * Starts true. It is cleared on restricted devices, for a short device id, and when the user
     * record shows a block or a suspension.
     */
    private var chatEnabled = true
    /**
     * Replaced in onCreateView by AppUtil.getDeviceId. Used as the key under control/blockedDevice
     * and user_activity/<uid>/deviceID.
     */
    private var deviceId: String = "O"
    /**
     * Both listeners are kept so they can be removed before they are re-added, and again in
     * onDestroy.
     */
    private var userListener: ValueEventListener? = null
    private var connectionListener: ValueEventListener? = null


    fun setAccountFlagged(accountFlagged: Boolean) {
        this.accountFlagged = accountFlagged
    }

    fun setChatEnabled(chatEnabled: Boolean) {
        this.chatEnabled = chatEnabled
    }

    /**
     * Runs on every auth state change between onStart and onStop. When signed in and allowed, it
     * shows the tabs and builds a new adapter, so the child pages start fresh for the current
     * user; otherwise it leaves only the login button visible.
     */
    private val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        val user = firebaseAuth.currentUser
        if (user != null && chatEnabled && !restricted) {
            // Signed in
            loginButton.visibility = View.GONE
            mViewPager.visibility = View.VISIBLE
            mTabLayout.visibility = View.VISIBLE
            // Each call replaces the previous user and connection listeners, so repeated auth
            // events don't stack database listeners.
            checkAccountStatus()

            // reset pager for auth
            mTabsPagerAdapter = TabsPagerAdapter(childFragmentManager)
            mViewPager.adapter = mTabsPagerAdapter
            mTabLayout.setupWithViewPager(mViewPager)
            // getTabAt returns null when there are fewer than two tabs, which is why the selection
            // is guarded.
            val tabMain = mTabLayout.getTabAt(1)

            if (tabMain != null) {
                tabMain.select()
            }
        } else {
            loginButton.visibility = View.VISIBLE
            mViewPager.visibility = View.GONE
            mTabLayout.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Restrict for rooted or emulator
        if (AppUtil.isDeviceRooted(requireContext()) || DeviceCheck.isEmulator(requireContext())) {
            restricted = true
            chatEnabled = false
        }
        val rootView = inflater.inflate(R.layout.fragment_discuss, container, false)

        mSharedPreferences = prefs.DefaultPreferences.get(requireContext())
        deviceId = AppUtil.getDeviceId(requireContext(), false)
        // With an id of ten characters or fewer, chat is disabled and the id is replaced by the
        // value getDeviceId returns when passed true.
        if (deviceId.length <= 10) {
            AppConfig.helper.showInfoToast("Chat is temporarily Unavailable. Try Later.", 1, requireContext())
            chatEnabled = false
            deviceId = AppUtil.getDeviceId(requireContext(), true)
        }
        loginButton = rootView.findViewById(R.id.doLogin)
        mViewPager = rootView.findViewById(R.id.tabs_pager)
        mTabLayout = rootView.findViewById(R.id.main_tabs)
        mAuth = FirebaseAuth.getInstance()

        // MainActivity.isSignedIn is a shared flag that mirrors the current auth state; the check
        // below reads it.
        if (mAuth.currentUser == null) {
            AppConfig.helper.showInfoToast("Login to Discuss..", 1, requireContext())
            MainActivity.isSignedIn = false
        } else {
            loginButton.visibility = View.GONE
            MainActivity.isSignedIn = true
        }
        loginButton.setOnClickListener { view -> openLogin(view) }
        // Uses the same condition as the signed-in branch of authListener.
        if (MainActivity.isSignedIn && chatEnabled && !restricted) {
            checkAccountStatus()

            // reset pager for auth
            mTabsPagerAdapter = TabsPagerAdapter(childFragmentManager)
            mViewPager.adapter = mTabsPagerAdapter
            mTabLayout.setupWithViewPager(mViewPager)
            val tabMain = mTabLayout.getTabAt(1)

            if (tabMain != null) {
                tabMain.select()
            }
        } else {
            // Not signed in or chat unavailable: hide the tabs
            mViewPager.visibility = View.GONE
            mTabLayout.visibility = View.GONE
        }

        // On Back Pressed!
        val callback: OnBackPressedCallback =
                object : OnBackPressedCallback(true /* enabled by default */) {
                    // Back works as a double press. The first press sets the flag and shows a
                    // toast. A second press within 2000 ms shows an interstitial when the app
                    // isn't ad-free and one is loaded; otherwise it finishes the activity.
                    override fun handleOnBackPressed() {
                        // Handle the back button event

                        // Second press within the delay exits
                        if (backPressedOnce) {
                            if (!MainActivity.isAdFreeState() && MainActivity.interstitial != null) {

                                // If an ad is available, display it.
                                MainActivity.showInterstitial(requireActivity() as MainActivity, true)
                            } else {
                                activity?.finish()
                            }
                        }

                        // Runs on every press, and each press posts its own reset. Presses at 0 ms
                        // and 1500 ms exit. Presses at 0 ms and 2500 ms only show the toast again,
                        // because the reset ran at 2000 ms.
                        backPressedOnce = true
                        Toast.makeText(requireContext(), "Press BACK again to Exit", Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed(
                                { backPressedOnce = false },
                                2000
                        )
                    }
                }
        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        return rootView
    }

    /**
     * Registers this fragment in ConnectivityHelper's static listener field, then reports the
     * current state right away.
     */
    override fun onResume() {
        super.onResume()

        // Register connection status listener
        ConnectivityHelper.listener = this

        // Initial connection status update
        checkConnectivity()
    }

    /**
     * Does nothing without a current user. Its order: presence watch, replacement of the
     * user-record listener, a one-shot device block read, then the token refresh.
     */
    private fun checkAccountStatus() {
        if (mAuth.currentUser != null) {
            loggedUserId = mAuth.currentUser?.uid?:""

            // Watch for device connect/disconnect events.
            watchConnection()

            // User DB entry
            userListener?.let { userDatabaseReference.removeEventListener(it) }
            // The old listener is removed before the reference is reassigned. In the reverse
            // order, the removal would target the new path and the old listener would keep firing.
            userDatabaseReference = FirebaseDatabase.getInstance().getReference().child("users").child(loggedUserId)

            // Alert on flagged, if still logged in.
            userListener = userDatabaseReference.addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        // Nothing to do
                    }

                    // Runs on each change of users/<uid>. It checks "Vm", "B", "F" and "I" in that
                    // order, and a block or suspension returns before any later check.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // Account Flagged?
                        if (dataSnapshot.hasChild("Vm")) {
                            // Matches only the exact string "T".
                            if ("T" == dataSnapshot.child("Vm").value) {
                                setAccountFlagged(true)
                            }
                        }

                        // Banned?
                        if (dataSnapshot.hasChild("B")) {
                            if ("T" == dataSnapshot.child("B").value) {
                                setChatEnabled(false)
                                AppConfig.helper.showErrorToast("Account Blocked.", 1, requireContext())
                                // true also writes this device under control/blockedDevice. A
                                // later block check then finds it and marks the device as blocked.
                                // The watch ends here: the sign-out writes to this record again.
                                userDatabaseReference.removeEventListener(this)
                                signOutUser(true)
                                return
                            }
                        }

                        // Suspended?
                        if (dataSnapshot.hasChild("F")) {
                            // "F" is read as a Long and passed through AppUtil.getValueOrDefault
                            // with "1" as the default.
                            val actualStrikes: String = AppUtil.getValueOrDefault(
                                    dataSnapshot.child("F").getValue(Long::class.java)
                                            .toString(),
                                    "1"
                            )
                            // Both sides are compared as Ints. For example, F of 3 against
                            // banOnFlagged 3 suspends the account, while F of 2 does not.
                            if (actualStrikes.toInt() >= MainActivity.banOnFlagged.toInt()) {
                                setChatEnabled(false)
                                AppConfig.helper.showErrorToast("Account Suspended.", 0, requireContext())
                                userDatabaseReference.removeEventListener(this)
                                // false skips the control/blockedDevice write that the ban branch
                                // makes.
                                signOutUser(false)
                                return
                            }
                        }

                        // set default dp?
                        if (dataSnapshot.hasChild("I")) {
                            if ("g" == dataSnapshot.child("I").getValue(
                                            String::class.java
                                    )
                            ) {
                                // When "I" is "g", the path is built under the app's external
                                // "Philoid" files directory from the first five characters of the
                                // uid.
                                val profilePicLocation = activity?.getExternalFilesDir("Philoid").toString() +
                                        "/Messenger/Media+/Profile/Self/" +
                                        loggedUserId.substring(0, 5) +
                                        "_default.jpg"
                                // Initialize default media location
                                AppUtil.ensureFileOrDir(
                                        profilePicLocation,
                                        "file",
                                        false,
                                        false
                                )
                            }
                        }
                    }
                }
        )


            // Checking Device Block Status
            val devicesRef = FirebaseDatabase.getInstance().getReference().child("control").child("blockedDevice")
            // A single read of this device's entry under control/blockedDevice.
            devicesRef.child(deviceId).addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // "u" is the child that signOutUser(true) writes, holding the uid. Writing
                        // "B" as "T" below triggers the block branch of the user listener, which
                        // signs the user out.
                        if (dataSnapshot.hasChild("u")) {
                            // Device is blocked
                            val editor: SharedPreferences.Editor = mSharedPreferences.edit()
                            editor.putBoolean("isDeviceBlocked", true)
                            editor.apply()
                            // update user DB (for UI notification)
                            userDatabaseReference.child("B").setValue("T")
                        } else {
                            // Ensure admin block not there
                            val editor: SharedPreferences.Editor = mSharedPreferences.edit()
                            editor.putBoolean("isDeviceBlocked", false)
                            editor.apply()
                        }
                    }

                    // When the read fails, the local flag is cleared rather than left from an
                    // earlier run, and the user is told the server is unreachable.
                    override fun onCancelled(databaseError: DatabaseError) {
                        // Clear Device Block Status
                        val editor: SharedPreferences.Editor = mSharedPreferences.edit()
                        editor.putBoolean("isDeviceBlocked", false)
                        editor.apply()
                        AppConfig.helper.showInfoToast("Server Un-Reachable..", 1, requireContext())
                    }
                }
        )


            // Update User FCM Token after every 72 hours
            refreshFcmToken(loggedUserId)
        }
    }

    /**
     * The time in lastFCM limits token uploads to one every 72 hours; a missing value means the
     * upload runs now.
     */
    private fun refreshFcmToken(loggedUserId: String) {
        // 1- Get Last Update Time
        var timeLastTokenSaved: Long = 0
        if (mSharedPreferences.contains("lastFCM")) {
            timeLastTokenSaved = mSharedPreferences.getLong("lastFCM", System.currentTimeMillis())
        }

        // 2 - Skip if the token was saved less than 72 hours ago
        if (timeLastTokenSaved != 0L) {
            // 259200000 ms is 72 × 3,600,000. For example, a token saved at time T is skipped at
            // T+71h and refreshed from T+72h on.
            if (System
                            .currentTimeMillis() < timeLastTokenSaved + 259200000
            ) {
                return
            }
        }

        // Get updated fcm token
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            // A failed task returns before any write, so lastFCM keeps its old value and the next
            // checkAccountStatus call tries again.
            task ->
            var fcmToken: Any? = "0"
            if (!task.isSuccessful()) {
                if (AppConfig.adsEnabled) {
                    Log.w("FirebaseUIToken", "getInstanceId failed", task.exception)
                }
                return@addOnCompleteListener
            } else {
                // A result equal to the string "null" is stored as "0".
                fcmToken = if ("null" == task.getResult()) {
                    "0"
                } else {
                    task.getResult()
                }
            }
            // Log and toast
            if (AppConfig.adsEnabled) {
                Log.e("fcm token", "" + fcmToken)
                AppConfig.helper.showInfoToast(fcmToken as String, 0, requireContext())
            }

            // Register the token and the device
            val childUpdates: MutableMap<String, Any?> = HashMap()
            // Both paths go into one updateChildren call, so the token and the device id are
            // written together.
            childUpdates["user_activity/$loggedUserId/devices/$fcmToken"] = true
            childUpdates["user_activity/$loggedUserId/deviceID/$deviceId"] = true

            // Write the updated Db entry
            FirebaseDatabase.getInstance().getReference().updateChildren(
                    childUpdates
            ) { databaseError, databaseReference ->
                if (AppConfig.adsEnabled) {
                    AppConfig.helper.showInfoToast(
                        "FCM Token Updated",
                        0,
                        requireContext()
                    )
                }

                // Update Local Prefs for fcm
                val editor: SharedPreferences.Editor = mSharedPreferences.edit()
                // The time and the token are stored in the write's completion callback, which
                // starts the next 72-hour window.
                editor.putLong("lastFCM", System.currentTimeMillis())
                editor.apply()
                val editor_ : SharedPreferences.Editor = mSharedPreferences.edit()
                editor_.putString("FCMToken", fcmToken as String)
                editor_.apply()
            }
        }
    }

    /**
     * Called by ConnectivityHelper and by checkConnectivity; it shows a warning only when offline.
     */
    override fun warnIfOffline(isConnected: Boolean) {
        if (!isConnected) {
            AppConfig.helper.showErrorToast("NO Internet", 0, requireContext())
        }
    }

    private fun checkConnectivity() {
        val isConnected = ConnectivityHelper.isConnected
        warnIfOffline(isConnected)
    }



    // Listens for Device Connect and Disconnect
    class ConnectionListener
    ( // Database reference
            private val deviceReference: DatabaseReference
    ) : ValueEventListener {
        // Fires on every change of .info/connected. On each reconnect, it registers the disconnect
        // write again and then marks the user's "A" entry as "T".
        override fun onDataChange(snapshot: DataSnapshot) {
            val connected = snapshot.getValue(
                    Boolean::class.java
            ) ?: false
            if (connected) {
                // Reset the status on disconnect, then mark the device as connected
                deviceReference.onDisconnect().setValue(ServerValue.TIMESTAMP)
                deviceReference.setValue("T")
            }
        }

        // Logs only when AppConfig.adsEnabled is true.
        override fun onCancelled(error: DatabaseError) {
            // Print failure
            if (AppConfig.adsEnabled) {
                Log.d("ChatActivity", "Listener was cancelled at .info/connected")
            }
        }
    }

    /**
     * The presence entry is users/<uid>/A, which ConnectionListener and signOutUser both write.
     */
    private fun watchConnection() {
        // Logged in User DB Entry - Admin Managed
        val database = FirebaseDatabase.getInstance()
        val deviceRef = database.getReference("users/$loggedUserId/A")
        val connectedRef = database.getReference(".info/connected")
        // Each run of checkAccountStatus replaces the ConnectionListener of the run before.
        connectionListener?.let { connectedRef.removeEventListener(it) }
        connectionListener = connectedRef.addValueEventListener(ConnectionListener(deviceRef))
    }

    /**
     * Opens the login screen. When the user returns, onStart adds authListener again, and it
     * updates the tabs.
     */
    private fun openLogin(view: View) {
        loginRequested = true
        val intent = Intent(requireContext(), FirebaseUIActivity::class.java)
        startActivity(intent)
    }

    /**
     * authListener is attached only while the fragment is started; onStop removes it.
     */
    override fun onStart() {
        super.onStart()
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
    }

    override fun onStop() {
        super.onStop()
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
    }

    /**
     * userListener is assigned only after userDatabaseReference, so a non-null listener means the
     * reference is initialized.
     */
    override fun onDestroy() {
        super.onDestroy()
        userListener?.let { userDatabaseReference.removeEventListener(it) }
        connectionListener?.let { FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(it) }
    }

    /**
     * A multi-path write sets devices to "FALSE", which replaces the token entries, and sets "A"
     * to the server time. When flagUser is true, it also writes the uid under this device's
     * blocked entry, which the block read in checkAccountStatus looks for.
     */
    fun signOutUser(flagUser: Boolean) {
        // Clean the active status from DB
        val childUpdates: MutableMap<String, Any?> = HashMap()
        childUpdates["user_activity/$loggedUserId/devices"] = "FALSE"
        // The A status gets the same ServerValue.TIMESTAMP that ConnectionListener sets for disconnect.
        childUpdates["users/$loggedUserId/A"] = ServerValue.TIMESTAMP
        // Check if device should be flagged
        if (flagUser) {
            childUpdates["control/blockedDevice/$deviceId/u"] = loggedUserId
        }
        // The completion callback signs out and starts MainActivity as a new task that clears the
        // existing one.
        FirebaseDatabase.getInstance().getReference().updateChildren(
                childUpdates
        ) { databaseError, databaseReference -> // sign out and go back to the main screen
            mAuth.signOut()
            MainActivity.isSignedIn = false
            // The callback uses the pager's context rather than the fragment's.
            val intent = Intent(mViewPager.context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            mViewPager.context.startActivity(intent)
        }
        // The flag is cleared and the activity is finished right away, without waiting for the
        // write to complete.
        MainActivity.isSignedIn = false
        activity?.finish()
    }
}
