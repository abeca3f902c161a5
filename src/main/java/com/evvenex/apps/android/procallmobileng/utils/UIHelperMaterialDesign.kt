/*
 * Chooses the row layout and the child view ids for three kinds of list rows, depending on the row
 * type and on whether the material-design feature flag is on, and adjusts row views for that mode.
 * The constructor fixes the ids once, while the two helper methods read the flag again on every
 * call.
 */
package com.evvenex.apps.android.procallmobileng.utils

import android.view.View
import android.widget.TextView

import com.evvenex.apps.android.procallmobileng.R

class UIHelperMaterialDesign 
constructor(typeOfLayout:TypeOfLayout)
{
    // All four ids start at 0 and are set only once, in init, from the flag as it stands at
    // construction. A later change of the flag does not update them.
    var layoutResourceId: Int = 0;
    var headerResourceId: Int = 0;
    var subtextResourceId : Int = 0;
    // Stays 0 for DEFAULT_LIST_ITEM, the only row type that never sets it.
    var imageResourceId:Int = 0;
    
    enum class TypeOfLayout
    {
        DEFAULT_LIST_ITEM,
        LISTITEM_TEXTLEFT_IMAGERIGHT,
        PERMISSION_LIST_ITEM
    }

    init {

        // All three row types share this one material layout when the flag is on, so they differ
        // only in their non-material layout and in their child ids.
        val materialDesignLayoutId = R.layout.list_item_material_design;
        val headerId = R.id.header;
        val subtextId = R.id.subline;

        when(typeOfLayout)
        {
            TypeOfLayout.DEFAULT_LIST_ITEM -> {

                layoutResourceId =  if(!FeatureUtils.isMaterialDesignEnabled())  R.layout.list_item else materialDesignLayoutId;
                headerResourceId = if(FeatureUtils.isMaterialDesignEnabled()) R.id.title else headerId;
                subtextResourceId = if(FeatureUtils.isMaterialDesignEnabled()) R.id.text else subtextId;

            }
            TypeOfLayout.LISTITEM_TEXTLEFT_IMAGERIGHT -> {
                layoutResourceId =  if(!FeatureUtils.isMaterialDesignEnabled())  R.layout.listitem_textleft_imageright else materialDesignLayoutId;
                // Header and subtext ids are the same in both modes here, unlike the other two row
                // types.
                headerResourceId = R.id.title;
                subtextResourceId = R.id.text;
                imageResourceId = if(!FeatureUtils.isMaterialDesignEnabled()) R.id.image else R.id.selectedImage;
            }
            TypeOfLayout.PERMISSION_LIST_ITEM ->
            {
                layoutResourceId =  if(!FeatureUtils.isMaterialDesignEnabled())  R.layout.permission_listitem else materialDesignLayoutId;
                headerResourceId = if(FeatureUtils.isMaterialDesignEnabled()) R.id.title else headerId;
                subtextResourceId = if(FeatureUtils.isMaterialDesignEnabled()) R.id.text else subtextId;
                imageResourceId = if(!FeatureUtils.isMaterialDesignEnabled()) R.id.image else R.id.selectedImage;
            }
        }

    }

    // Only ever makes the view visible. When the flag is off, the visibility is left as it was, so
    // the layout's own default applies.
    fun showThisViewForMaterialDesign(textView: TextView) {

        if(FeatureUtils.isMaterialDesignEnabled())
        {
            textView.visibility = View.VISIBLE;
        }
    }

    fun RemoveLeftSpace(view: View)
    {
        if(FeatureUtils.isMaterialDesignEnabled())
        {
            // In material mode the row must contain an imageContainer child, because the lookup
            // result is used as a non-null View.
            val image : View =  view.findViewById(R.id.imageContainer)
            image.visibility = View.GONE;

        }
    }
}
