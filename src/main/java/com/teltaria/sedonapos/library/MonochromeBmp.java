package com.teltaria.sedonapos.library;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Builds a 1-bit BMP. Dark pixels map to palette index 0 (black) and light pixels to index 1
 * (white).
 */
public class MonochromeBmp {

 private static final int BITMAPFILEHEADER_SIZE = 14;
 private static final int BITMAPINFOHEADER_SIZE = 40;

 private byte[]  bfType         = new byte[] { 'B', 'M' };
 private int     bfSize         = 0; // Size of the entire file = (mScanLineSize * mHeight) + BITMAPINFOHEADER_SIZE + BITMAPFILEHEADER_SIZE + mClrUsed*4 = (afterwards recalculation)
 private int     bfReserved1    = 0; // reserved for application, our value = 0
 private int     bfReserved2    = 0; // reserved for application, our value = 0
 /**
  * The 2*4 is the two 4-byte palette entries: 14 + 40 + 8 = 62.
  */
 private int     bfOffBits      = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE + 2*4; // Offset to actual pixel data

 private int     biSize         = 40;     // Specifies size of the structure, 40 BYTES.
 private int     biWidth        = 0;      // Specifies image width in pixels.
 private int     biHeight       = 0;      // Specifies image height in pixels.
 private int     biPlanes       = 1;      // Specifies number of color planes, always 1.
 private int     biBitCount     = 1;      // Specifies bits per pixel. 1 for monochrome
 private int     biCompression  = 0;      // Spcifies type of compression, usually set to zero (no compression).
 private int     biSizeImage    = 0;      // Specifies the size of image data, in bytes. If there is no compression, it is valid to set this member to zero.
 private int     biXPelsPerMeter= 0;      // Specifies the the horizontal resolution, in pixels per meter, of the target device for the bitmap.
 private int     biYPelsPerMeter= 0;      // Specifies the the vertical resolution, in pixels per meter, of the target device for the bitmap.
 private int     biClrUsed      = 2;      // Number of actually used color pallette entries
 private int     biClrImportant = 2;      // Count of important colors. Set to 2

 private int mScanLineSize = 0;           // Scan line size of monochrome bitmap, in bytes
 private int mDataWidth = 0;              // Data width of prepared bitmap

 private byte colorPalette[] = new byte[] {
         0x00,0x00,0x00,(byte) 0xFF, // 0xFF000000 black
         (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF }; // 0xFFFFFFFF white
 private byte mDataArray[];  // One byte per pixel: 0 for dark, 1 for light
 private byte mRawBitmapData[]; // Monochrome bitmap data array

 //---------------------------------------------------------------------------------------------------------------
 public MonochromeBmp(Bitmap b) {
  // Convert bitmap to old good format.

  convertArgbToGrayscale(b);
  convertGrayscaleToMonochrome();
 }
 //---------------------------------------------------------------------------------------------------------------

 //---------------------------------------------------------------------------------------------------------------
 private void convertArgbToGrayscale(Bitmap b) {
  // Fills mDataArray with one byte per pixel, rows padded with white up to mDataWidth

  int i = 0;
  int j = 0;
  int pixelValue = 0;
  int red = 0;
  int green = 0;
  int blue = 0;

  biWidth = b.getWidth();
  biHeight = b.getHeight();

  // Rows are padded to a multiple of 32 bits. A bitmap 100 wide and 10 high gives 16 bytes per
  // row, so 16*10 + 14 + 40 + 8 = 222.
  bfSize = (((biWidth + 31)/32) * 4) * biHeight + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE + biClrUsed*4; // In bytes
  mScanLineSize = ((biWidth + 31)/32) * 4; // scan line size on monochrome target bitmap, in bytes
  // In pixels (bits), e.g. width 100 gives 128, so every row length is a multiple of 8 for
  // packing.
  mDataWidth = (((biWidth + 31)/32) * 4) * 8; // Data size of prepared bitmap, 4 is alignment
  mDataArray = new byte[mDataWidth * biHeight];

  try {
   for (i = 0; i < biHeight; i++) {
    for (j = 0; j < biWidth; j++) {
     pixelValue = b.getPixel(j, i);
     red = Color.red(pixelValue);
     green = Color.green(pixelValue);
     blue = Color.blue(pixelValue);
     // The weights sum to 1, so gray stays within 0..255.
     int gray = (int) (0.299*((double) red) +
             0.587*((double) green) +
             0.114*((double)blue));

     // Mid-gray 128 and above becomes light.
     if (gray < 128)
      mDataArray[j + i*mDataWidth] = (byte) 0x00;
     else
      mDataArray[j + i*mDataWidth] = (byte) 0x01;
    }
    // Fill other bytes with white
    if (mDataWidth > biWidth) {
     for(j = biWidth; j < mDataWidth; j++)
      mDataArray[j + i*mDataWidth] = (byte) 0x01;
    }
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }
 //---------------------------------------------------------------------------------------------------------------


 //---------------------------------------------------------------------------------------------------------------
 private void convertGrayscaleToMonochrome() {
  // mDataWidth/8 equals mScanLineSize, so this holds mScanLineSize * biHeight bytes.
  mRawBitmapData = new byte[(mDataWidth * biHeight) / 8];
  byte tmp = 0;
  int bufferIndex = 0;

  for (int idx = 0; idx < mDataArray.length; idx += 8) {
   tmp = mDataArray[idx];

   // The first pixel of each group ends up in the high bit, e.g. 0,1,1,1,1,1,1,1 packs to 0x7F.
   // mDataArray length is a multiple of 8, so idx + 7 stays in range.
   for (int j = 0; j < 7; j++) {
    // Length should be 8 items, fill tmp
    tmp <<= 1;
    // Values are only 0 or 1, so OR sets just the lowest bit. Bits shifted past 8 are dropped by
    // the byte assignment.
    tmp = (byte) (tmp | mDataArray[idx + j + 1]);
   }

   mRawBitmapData[bufferIndex++] = tmp;
  }
 }

 //---------------------------------------------------------------------------------------------------------------
 public byte[] getBytes() {
  ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
  saveBitmap(byteArrayOutputStream);
  return byteArrayOutputStream.toByteArray();
 }

 //---------------------------------------------------------------------------------------------------------------
 public int getHeight() {
  return biHeight;
 }

 //---------------------------------------------------------------------------------------------------------------
 public int getWidth() {
  return biWidth;
 }

 //---------------------------------------------------------------------------------------------------------------
 public void saveBitmap(OutputStream fos) {
  // Errors are only printed. getBytes then returns whatever was written before the failure.
  try {
   save(fos);
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 //---------------------------------------------------------------------------------------------------------------
 private void save(OutputStream stream) {
  try {
   writeBitmapFileHeader(stream);
   writeBitmapInfoHeader(stream);
   writePixelArray(stream);
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 //---------------------------------------------------------------------------------------------------------------
 private void writeBitmapFileHeader(OutputStream stream) {
  try {
   stream.write(bfType);
   stream.write(intToDWord(bfSize));
   stream.write(intToWord(bfReserved1));
   stream.write(intToWord(bfReserved2));
   stream.write(intToDWord(bfOffBits));
  } catch (Exception e) {
   e.printStackTrace();
  }

 }

 //---------------------------------------------------------------------------------------------------------------
 private void writeBitmapInfoHeader(OutputStream stream) {
  try {
   stream.write(intToDWord(biSize));
   stream.write(intToDWord(biWidth));
   stream.write(intToDWord(biHeight));
   stream.write(intToWord(biPlanes));
   stream.write(intToWord(biBitCount));
   stream.write(intToDWord(biCompression));
   stream.write(intToDWord(biSizeImage));
   stream.write(intToDWord(biXPelsPerMeter));
   stream.write(intToDWord(biYPelsPerMeter));
   stream.write(intToDWord(biClrUsed));
   stream.write(intToDWord(biClrImportant));
   stream.write(colorPalette);
  } catch (Exception e) {
   e.printStackTrace();
  } 
 }

 //---------------------------------------------------------------------------------------------------------------
 private void writePixelArray(OutputStream stream) {
  // Image is saved bottom-up
  try {
   // A positive biHeight means the BMP stores rows bottom-up, so the last image row is written
   // first.
   for (int i = biHeight; 0 < i; i--) {
    // Row i-1 occupies bytes mScanLineSize*(i-1) up to the start of row i.
    for (int j = mScanLineSize*(i-1); j < (mScanLineSize*(i-1) + mScanLineSize); j++) {
     stream.write(mRawBitmapData[j] & 0xFF);
    }
   }
  } catch (Exception e) {
   e.printStackTrace();
  }

 }

 //---------------------------------------------------------------------------------------------------------------
 private byte[] intToDWord(int i) {
  // Little-endian as BMP requires, e.g. 222 becomes DE 00 00 00.
  return new byte[] {
          (byte)(i&0x00FF), (byte) ((i>>8) & 0x00FF), (byte) ((i>>16) & 0x00FF), (byte) ((i>>24) & 0x00FF)
  };
 }

 //---------------------------------------------------------------------------------------------------------------
 private byte[] intToWord(int n) {
  // Only the low 16 bits are kept, little-endian.
  return new byte[] {
          (byte) (n & 0x00FF), (byte) ((n >> 8) & 0x00FF)
  };
 }
}
