/*
 * Stand-in for the host: Robolectric does not implement android.graphics.pdf.PdfRenderer. This shadow
 * opens the file with Apache PDFBox and renders a page into the caller's Bitmap.
 */
package com.pelletix.hemo.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException
    {
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = PDDocument.load(in);
    }

    @Implementation
    protected int getPageCount()
    {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index)
    {
        if (index < 0 || index >= document.getNumberOfPages())
        {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Unlike PdfRenderer, which throws IllegalStateException while another page is still open,
        // this stub lets any number of pages be open at once.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException
    {
        document.close();
    }

    @Implementation
    protected void finalize()
    {
    }

    /** A page of the document opened by the enclosing renderer. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage
    {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index)
        {
            this.renderer = Shadow.extract(outer);
            this.index = index;
        }

        @Implementation
        protected int getIndex()
        {
            return index;
        }

        @Implementation
        protected int getWidth()
        {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight()
        {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
        {
            // Unlike PdfRenderer, which applies destClip and transform, this stub ignores them and
            // renderMode. The page is scaled evenly to the bitmap's width, and only the area where
            // the rendered image and the bitmap overlap is copied, from the top-left corner.
            float scale = destination.getWidth() / box().getWidth();
            BufferedImage image;
            try
            {
                image = new PDFRenderer(renderer.document).renderImage(index, scale);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close()
        {
        }

        @Implementation
        protected void finalize()
        {
        }

        private PDRectangle box()
        {
            return renderer.document.getPage(index).getMediaBox();
        }
    }
}
