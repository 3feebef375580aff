/*
 * Stand-in for the host: Robolectric does not implement android.graphics.pdf.PdfDocument. This shadow
 * gives each page a bitmap-backed Canvas and writes the finished pages as a PDF with Apache PDFBox.
 */
package com.pelletix.hemo.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected void __constructor__()
    {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info)
    {
        if (closed)
        {
            throw new IllegalStateException("document is closed!");
        }
        if (current != null)
        {
            throw new IllegalStateException("current page not finished!");
        }
        // A raster page, one pixel per point, stands in for the vector canvas of Android's
        // PdfDocument, so text and shapes reach the PDF as an image.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page)
    {
        if (page == null || current == null)
        {
            throw new IllegalStateException("no page to finish");
        }
        // The page is not finished or checked to be the current one, so its canvas still draws
        // into this stored bitmap afterwards, where Android releases it.
        pages.add(current);
        infos.add(page.getInfo());
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages()
    {
        return Collections.unmodifiableList(new ArrayList<>(infos));
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException
    {
        if (closed)
        {
            throw new IllegalStateException("document is closed!");
        }
        try (PDDocument document = new PDDocument())
        {
            for (Bitmap bitmap : pages)
            {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page))
                {
                    content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected void close()
    {
        closed = true;
        current = null;
    }

    @Implementation
    protected void finalize()
    {
    }
}
