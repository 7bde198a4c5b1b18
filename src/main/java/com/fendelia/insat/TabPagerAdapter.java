/*
 * Supplies the pages of a tab pager: each position gets a new fragment of a fixed class, and the
 * titles and page count come from the constructor arguments.
 */
package com.fendelia.insat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Indexed by position in getPageTitle, so it needs at least tabCount entries or that lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    CharSequence[] titles;
    int tabCount;

    public TabPagerAdapter(FragmentManager fm, CharSequence[] mtitles, int mtabCount)
    {
        super(fm);
        this.titles = mtitles;
        this.tabCount = mtabCount;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Positions 0 to 13 each map to one fragment class, and any other position gives the help
        // page. A new instance is built on every call; FragmentStatePagerAdapter calls this when a
        // page has to be created.
        if (position == 0)
        {
            return new SatelliteImageFragment4();
        }
        else if (position == 1)
        {
            return new SatelliteImageFragment();
        }
        else if (position == 2)
        {
            return new RainFragment();
        }
        else if (position == 3)
        {
            return new MaxTempFragment();
        }
        else if (position == 4)
        {
            return new RainfallFragment();
        }
        else if (position == 5)
        {
            return new RainfallMapFragment();
        }
        else if (position == 6)
        {
            return new SatelliteImageFragment3();
        }
        else if (position == 7)
        {
            return new SatelliteImageFragment2();
        }
        else if (position == 8)
        {
            return new FogFragment();
        }
        else if (position == 9)
        {
            return new SnowFragment();
        }
        else if (position == 10)
        {
            return new SmokeFragment();
        }
        else if (position == 11)
        {
            return new SatelliteImageFragment5();
        }
        else if (position == 12)
        {
            return new ClimateFragment();
        }
        else if (position == 13)
        {
            return new SmartBinFragment();
        }
        else
        {
            return new HelpFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles[position];
    }

    @Override
    public int getCount()
    {
        // The pager only asks for positions below this count. A count of 14, for example, shows
        // positions 0 to 13 and never the help page.
        return tabCount;
    }
}
