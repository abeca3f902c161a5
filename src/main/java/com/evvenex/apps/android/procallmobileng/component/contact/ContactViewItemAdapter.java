/*
 * Base list adapter that binds contact rows. For each position it reuses or inflates a row, picks
 * the layout and view ids by the material-design flag, and fills in name, status text, presence
 * state, line icons and an avatar. Its static image helpers choose between a stored image looked
 * up by hash, a placeholder and two-letter initials drawn over the image view, and other code can
 * call them directly. Subclasses supply a placeholder contact for null entries and may extend
 * binding, as the group chat search does.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ReusableViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContactViewItemAdapter<T extends ContactWrapper> extends BaseAdapter implements ReusableViewItemAdapter<T> {
    private static volatile View rootView;
    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(ContactViewItemAdapter.class);
    private static ContactWrapper dataObject = null;

    boolean showBottomContainer;

    @Nonnull
    private List<T> contacts;

    public ContactViewItemAdapter() {
        this(new ArrayList<>());
    }

    public ContactViewItemAdapter(@Nonnull List<T> contacts) {
        this.contacts = contacts;
    }

    /**
     * A stored image takes priority. Without one, initials are drawn for plain contacts and
     * one-to-one chats. Without a stored image the view is reset first, so group chats show no
     * image. A null contact leaves the view untouched.
     */
    public static void setContactImage(@Nonnull ImageView contactImage, @Nullable ContactWrapper contact, boolean forceImageToShow, boolean animation) {
        String imageHash = null;
        if (contact != null) {
            imageHash = Images.getContactImage(contact);
        }

        if (imageHash != null && !imageHash.isEmpty()) {
            setContactImage(contactImage, imageHash, false, animation);
        } else if (contact != null) {
            setContactImage(contactImage, (String) null, forceImageToShow, animation);
            if (contact instanceof ChatWrapper && !((ChatWrapper) contact).isGroupChat()) {
                setInitials(contactImage, contact);
            }
            if (!(contact instanceof ChatWrapper)) {
                setInitials(contactImage, contact);
            }
        }
    }

    /**
     * Tries the large image first. Without one, it falls back to the contact overload, which tries
     * the normal image and then initials.
     */
    public static void setLargeImage(@Nonnull ImageView contactImage, @Nullable ContactWrapper contact, boolean forceImageToShow, boolean animation) {
        String imageHash = null;
        if (contact != null) {
            imageHash = Images.getLargeContactImage(contact);
        }

        if (StringUtils.isNullOrEmpty(imageHash)) {
            setContactImage(contactImage, contact, forceImageToShow, animation);
        } else {
            setContactImage(contactImage, imageHash, forceImageToShow, animation);
        }
    }

    /**
     * With an empty hash, this shows the user placeholder only when forced and otherwise passes 0
     * to Images.setBitmap. A non-empty hash is resolved to a bitmap and shown, with animation if
     * requested.
     */
    public static void setContactImage(@Nonnull ImageView contactImage, @Nullable String imageHash, boolean forceImageToShow, boolean animation) {
        if (StringUtils.isNullOrEmpty(imageHash)) {
            if (forceImageToShow) {
                Images.setBitmap(contactImage, R.drawable.user);
            } else {
                Images.setBitmap(contactImage, 0);
            }
        } else {
            Images.setBitmap(contactImage, Images.getBitmapForHash(imageHash), animation);
        }
    }

    @Override
    public void setModel(@Nonnull List<T> newContacts) {
        contacts = newContacts;
    }

    @Override
    public List<T> getModel() {
        return contacts;
    }

    @Override
    public void setDataObject(View listItem, T contact, T previousContact) {
        // Null entries are bound with the subclass placeholder, so every lookup below has a
        // contact to work with.
        if (contact == null) {
            contact = dummyObject();
        } else {
            dataObject = contact;
        }

        TextView contactName = listItem.findViewById(com.panasonic.ucpro2.R.id.contactName);
        // Material design uses different view ids and a line icon size of 24 instead of 8.
        ImageView contactImage = listItem.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.contact_image_material_design : R.id.contact_image);
        int lineIconSize = FeatureUtils.isMaterialDesignEnabled() ? 24 : 8;
        ContactViewHelper contactViewHelper = new ContactViewHelper(contact);

        contactViewHelper.setAbsentStateImage(listItem.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.absentState_material_design : R.id.absentState));

        TextView initialsView = listItem.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.initials_material_design : R.id.initials);
        // Cleared first because rows are reused, and setContactImage writes initials only for a
        // contact with no stored image that is not a group chat.
        initialsView.setText("");
        setContactImage(contactImage, contact, false, FeatureUtils.isMaterialDesignEnabled());
        String displayName = contact.getDisplayName();
        contactName.setText(Localization.localize(displayName));

        // shows the status text below the display name
        contactViewHelper.setNoteString((TextView) listItem.findViewById(com.panasonic.ucpro2.R.id.sublineText));

        LinearLayout bottomRightContainer = listItem.findViewById(R.id.bottomRightContainer);
        showBottomContainer = false;

        // Old icons are removed before the helper adds the current contact's icons; otherwise a
        // reused row would pile up icons from earlier contacts.
        bottomRightContainer.removeAllViews();
        contactViewHelper.setIconsAndShowViewIfIconsAreAdded(listItem.getContext(), bottomRightContainer, lineIconSize);
    }

    @Override
    public String getNoDataText() {
        return Localization.localize(R.string.IDS_NO_DATA_AVAILABLE);
    }

    @Override
    public T getItem(int position) {
        return contacts.get(position);
    }

    @Override
    @Nonnull
    public View getView(ViewGroup parent, int viewType) {
        View view;
        // The view type is ignored: every row uses the single layout chosen by the material-design
        // flag.
        int layoutId = FeatureUtils.isMaterialDesignEnabled() ? R.layout.contact_listitem_material : R.layout.contact_listitem;
        view = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);

        return view;
    }

    @Override
    public View getView(int position, View listItem, ViewGroup parent) {
        View item = null;
        if (listItem != null) {
            item = listItem;
            setDataObject(item, getItem(position), null);
        } else {
            item = getView(parent, getItemViewType(position));
            setDataObject(item, getItem(position), null);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the contact's hashCode, so contacts with equal hash codes share an id.
        return getItem(position).hashCode();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Nonnull
    public List<T> getContacts() {
        return contacts;
    }

    public static void setInitials(@Nonnull final ImageView contactImage, @Nonnull final ContactWrapper contact) {
        // Looks up the image view by id starting from the given view, which may be the image view
        // itself, then finds the initials TextView in its parent. If either lookup fails, nothing
        // is drawn.
        ImageView imageView = contactImage.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.contact_image_material_design : R.id.contact_image);
        View layoutView = null;
        if (imageView != null) {
            layoutView = (View) imageView.getParent();
        }

        TextView textView = null;
        if (layoutView != null) {
            textView = layoutView.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.initials_material_design : R.id.initials);
        }

        if (textView != null) {
            String aux = contact.getDisplayName();
            // Quotes, parentheses, braces and brackets are removed. A name equal to the localized
            // loading text gets no initials.
            aux = aux.replaceAll("[\"'(){}\\[\\]]", "").trim();
            if (!aux.equals(Localization.localize(R.string.IDS_LOADING))) {
                AsnNetDatabaseContact netDatabaseContact = contact.getContact();

                if (netDatabaseContact != null) {

                    String firstName = StringUtils.getNonnull(netDatabaseContact.getU8sFirstName());
                    firstName = firstName.replaceAll("[\"'(){}\\[\\]]", "").replace(" ", "").trim();
                    String lastName = StringUtils.getNonnull(netDatabaseContact.getU8sLastName());
                    lastName = lastName.replaceAll("[\"'(){}\\[\\]]", "").replace(" ", "").trim();

                    // Stored first and last names replace the display name only when both are
                    // non-empty after their spaces are removed.
                    if (!firstName.isEmpty() && !lastName.isEmpty()) {
                        aux = firstName + " " + lastName;
                    }
                }

                String initials = "";
                if (!StringUtils.isNullOrEmpty(aux)) {
                    // Cuts the name at the first @, then splits on spaces if there are any,
                    // otherwise on dots and underscores. For example, first.last yields F and L,
                    // giving FL.
                    String delim = aux.contains(" ") ? " " : "[._]";
                    int startIdx = aux.contains("@") ? aux.indexOf("@") : aux.length();
                    String[] inits = aux.substring(0, startIdx).split(delim);
                    String aux2 = "";
                    for (String sub : inits) {
                        aux2 += StringUtils.firstDisplayableCharacter(sub.replaceAll("[@ ._]", "").trim());
                    }
                    // If fewer than two letters result, the whole cleaned name is used instead;
                    // the result is then uppercased and cut to two characters. Alice gives A,
                    // falls back to Alice, and ends as AL.
                    initials = aux2.length() >= 2 ? aux2 : aux.replaceAll("[@ ._]", "").trim();
                }
                initials = initials.trim().toUpperCase();

                if (initials.length() > 2) {
                    initials = initials.substring(0, 2);
                }

                if (!StringUtils.isNullOrEmpty(initials)) {
                    textView.setText(initials);
                    textView.setVisibility(View.VISIBLE);

                    Drawable initialsDrawable = null;

                    // Without material design, the initials sit on a white-tinted circle; with it,
                    // the image is set to null. The circle drawable is mutated so the tint does
                    // not reach other drawables that share its state.
                    if (!FeatureUtils.isMaterialDesignEnabled()) {
                        Bitmap circleBitmap = Images.getBitmap(R.drawable.circle);
                        if (circleBitmap != null) {
                            initialsDrawable = new BitmapDrawable(ProcallApp.getInstance().getResources(), circleBitmap);
                            initialsDrawable.mutate().setColorFilter(Constants.WHITE.getDefaultColor(), PorterDuff.Mode.SRC_IN);
                        }
                    }

                    imageView.setImageDrawable(initialsDrawable);
                }
            }
        }
    }

    @Override
    public int dependentIndexToUpdate(int index) {
        return -1;
    }

    /**
     * Subclasses must return a non-null placeholder, which is bound whenever a list entry is null.
     */
    @Nonnull
    protected abstract T dummyObject();

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    protected int getLineIconSize() {
        return 16;
    }

}
