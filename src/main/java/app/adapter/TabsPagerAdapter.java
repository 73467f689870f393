package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.social.fragments.ChatsFragment;
import app.social.fragments.FriendRequestsFragment;

/** The pages of the discuss tab: friend requests and chats (the page it opens on). */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"Requests", "Chats"};

    public TabsPagerAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FriendRequestsFragment();
            default:
                return new ChatsFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
