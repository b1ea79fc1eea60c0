/*
 * Feeds a FragmentPagerAdapter from two parallel lists, fragments and titles. Because addFragment
 * appends to both, index i gives the page and its title together.
 */
package app.picker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public List<Fragment> fragments = new ArrayList<>();
    public List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(final int position) {
        return fragments.get(position);
    }

    /**
     * Pages appear in the order they are added; adding to only one public list would put
     * getPageTitle and getItem out of step.
     */
    public void addFragment(final String name, final Fragment fragment) {
        titles.add(name);
        fragments.add(fragment);
    }
}
