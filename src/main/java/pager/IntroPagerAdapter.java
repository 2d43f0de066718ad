package pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.intro.IntroSliderFragment;

/**
 * The intro's pages: one slide per entry of pageTypes, each entry being the slide type (0 to 6).
 */
public class IntroPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Integer> pageTypes;

    public IntroPagerAdapter(FragmentManager fm, int behavior, List<Integer> pageTypes) {
        super(fm, behavior);
        this.pageTypes = pageTypes;
    }

    @Override
    public Fragment getItem(int position) {
        return IntroSliderFragment.newInstance(pageTypes.get(position), pageTypes.size());
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }
}
