package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model;

import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class AvailableSettingEntriesForThisVersion {

    /**
     * To show or hide a list item conditionally:
     * Step 1: add a new entry to {@link SettingsListItem} or {@link InfoAndFeedbackListItem}
     * Step 2: add a condition in getSettingsItemList or getInfoAndFeedbackItemList
     * Step 3: decide whether the item is shown in {@link FeatureUtils#isSettingAvailable(SettingsListItem)} or {@link FeatureUtils#isSettingAvailable(InfoAndFeedbackListItem)}
     */

    List<SettingsSubpageItem> list;
    Subpage subpage;

    /**
     * The list is built once here, so availability changes from FeatureUtils only show up in a new
     * instance. Any subpage other than InfoAndFeedbackSubpage gets the settings entries.
     */
    public AvailableSettingEntriesForThisVersion(Subpage subpage) {
        this.subpage = subpage;
        switch (this.subpage) {
            case SettingsSubpage:
                list = getSettingsItemList();
                break;
            case InfoAndFeedbackSubpage:
                list = getInfoAndFeedbackItemList();
                break;
            default:
                list = getSettingsItemList();
        }
    }

    /**
     * @param position position
     * @return an integer denoting a view type (an index to an unbounded array).
     */
    public int getViewTypeForThisPosition(int position) {
        // Position must lie in 0 to getCountOfItems() - 1, or list.get throws
        // IndexOutOfBoundsException.
        return list.get(position).getViewType();
    }

    /**
     * @return a newly created list of valid entries for the setting subpage
     */
    @Nonnull
    List<SettingsSubpageItem> getSettingsItemList() {
        List<SettingsSubpageItem> settingsSubpageEntries;
        settingsSubpageEntries = new ArrayList<>();

        // Entries keep the enum declaration order, and adapter positions follow that order.
        for (SettingsListItem settingsSubpageEntry : SettingsListItem.values()) {
            if(FeatureUtils.isSettingAvailable(settingsSubpageEntry))
                settingsSubpageEntries.add(settingsSubpageEntry);
        }

        return settingsSubpageEntries;
    }

    /**
     * @return a newly created list of valid entries for the info and feedback subpage
     */
    @Nonnull
    List<SettingsSubpageItem> getInfoAndFeedbackItemList() {

        List<SettingsSubpageItem> settingsSubpageEntries;
        settingsSubpageEntries = new ArrayList<>();

        for (InfoAndFeedbackListItem settingsSubpageEntry : InfoAndFeedbackListItem.values()) {

            if(FeatureUtils.isSettingAvailable(settingsSubpageEntry)){

                // PLAYSTORE_RATING needs both the availability check and isProcallApp(). Every
                // other entry needs only the availability check.
                if(settingsSubpageEntry != InfoAndFeedbackListItem.PLAYSTORE_RATING){
                    settingsSubpageEntries.add(settingsSubpageEntry);
                } else if(FeatureUtils.isProcallApp()){
                    settingsSubpageEntries.add(settingsSubpageEntry);
                }
            }
        }
        return settingsSubpageEntries;
    }

    /**
     * @return int The count of entries that have to be shown
     */
    public int getCountOfItems() {
        return list.size();
    }

    public SettingsSubpageItem getItemAtPosition(int position) {
        return list.get(position);
    }
}
