/*
 * Gives a ViewPager three pages, each a new fragment made for its position, with titles taken from
 * TITLES by the same index.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.social.fragments.ChatsFragment;
import app.social.fragments.FriendRequestsFragment;
import app.social.fragments.FriendsFragment;

/** The pages of the discuss tab: friend requests, chats (the page it opens on) and friends. */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"Requests", "Chats", "Friends"};

    public TabsPagerAdapter(@NonNull FragmentManager fm) {
        // Only the page on screen is resumed; pages kept alongside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Positions match TITLES: 0 is Requests, 1 is Chats, 2 is Friends. Any other position also
        // falls to ChatsFragment.
        switch (position) {
            case 0:
                return new FriendRequestsFragment();
            case 2:
                return new FriendsFragment();
            default:
                return new ChatsFragment();
        }
    }

    @Override
    public int getCount() {
        // The page count comes from TITLES, so a new title also needs its own case in getItem.
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
