/*
 * An ImageView for an image element that swaps its picture between a normal and a selected value
 * whenever its selection state changes. The source kind decides how the value becomes an image: a
 * local drawable, a rendered barcode, or a URL loaded by the shared ImageLoader.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import app.datepicker.ViewUtils2;
import app.format.ImageLoader;
import app.ui.ImageCdnHelper;
import com.google.zxing.BarcodeFormat;
import barcode.BarcodeRenderer;

public class DynamicImageView extends AppCompatImageView {
   private final Context context;
   private String imageValue;
   private String selectedImageValue;
   private String imageSource;
   private final ImageLoader imageLoader;
   private ImageElement item;

   public DynamicImageView(ImageElement imageElement) {
      super(imageElement.getActivity());
      this.context = imageElement.getActivity();
      this.imageValue = imageElement.value;
      this.selectedImageValue = imageElement.selectedValue;
      this.imageSource = imageElement.imageSource;
      this.imageLoader = ImageLoader.getInstance();
      this.item = imageElement;
   }

   @Override
   protected void dispatchSetSelected(boolean selected) {
      // Mirrors the selection onto the element before loading, so the element's state changes even
      // if loading fails.
      this.item.selected = selected;
      String value;
      if (selected) {
         value = this.selectedImageValue;
      } else {
         value = this.imageValue;
      }

      try {
         if (!TextUtils.isEmpty(this.imageSource)) {
            // Branches are checked in order, so a source that contains both "barcode" and "CDN"
            // renders a barcode.
            if (this.imageSource.equalsIgnoreCase("local")) {
               Resources resources = this.context.getResources();
               // The value is lowercased and resolved as a drawable resource name in the app's own
               // package.
               int resourceId = resources.getIdentifier("@drawable/" + value.toLowerCase(), null, this.context.getPackageName());
               this.setImageDrawable(this.context.getResources().getDrawable(resourceId));
            } else if (this.imageSource.toLowerCase().contains("barcode")) {
               Bitmap bitmap;
               if (this.imageSource.equalsIgnoreCase("barcode")) {
                  // Exactly "barcode" renders a 600 by 300 CODE_128 image. Any other source
                  // containing "barcode" names its format and renders a square, sized by the
                  // element's smaller dimension, on the element's background color.
                  bitmap = BarcodeRenderer.encode(value, BarcodeFormat.CODE_128, 600, 300);
               } else {
                  int size = ViewUtils2.getMinDimension(this.item);
                  bitmap = BarcodeRenderer.encodeWithBackground(value, ViewUtils2.parseBarcodeFormat(this.imageSource), size, size, this.item.backgroundDrawable.getColor());
               }

               this.setImageBitmap(bitmap);
            } else if (this.imageSource.toUpperCase().contains("CDN")) {
               this.imageLoader.load(ImageCdnHelper.buildImageUrl(this.imageSource, value), this);
            } else if (this.imageSource.equalsIgnoreCase("URL")) {
               // Exactly "URL" uses the value as the address unchanged. Every other source,
               // including an empty one, goes through the CDN URL builder.
               this.imageLoader.load(value, this);
            } else {
               this.imageLoader.load(ImageCdnHelper.buildImageUrl(this.imageSource, value), this);
            }
         } else {
            this.imageLoader.load(ImageCdnHelper.buildImageUrl(this.imageSource, value), this);
         }
      } catch (Exception e) {
         // a failed image load leaves the current image in place
      }
   }

   public String getImageSource() {
      return this.imageSource;
   }

   public String getImageValue() {
      return this.imageValue;
   }

   public String getSelectedImageValue() {
      return this.selectedImageValue;
   }

   public void setImageSource(String imageSource) {
      this.imageSource = imageSource;
   }

   public void setImageValue(String imageValue) {
      this.imageValue = imageValue;
   }

   public void setSelectedImageValue(String selectedImageValue) {
      this.selectedImageValue = selectedImageValue;
   }
}
