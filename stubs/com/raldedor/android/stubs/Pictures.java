/*
 * Draws a seeded gradient with a white disc, adds per-pixel noise for photos, and encodes the
 * result as JPEG at quality 0.85. The seed picks the colours, the disc's position and the noise.
 */
package com.raldedor.android.stubs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Renders the camera stand-ins' JPEGs: a frame of its own for each seed. */
final class Pictures {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Pictures() {}

    /** A photo: large and grainy, as a sensor gives it. */
    static byte[] photo(int seed) {
        return render(1200, 800, seed, true);
    }

    /** A live view frame: small and smooth. */
    static byte[] frame(int seed) {
        return render(320, 212, seed, false);
    }

    private static byte[] render(int width, int height, int seed, boolean grain) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Random random = new Random(seed);
        Color first = Color.getHSBColor((seed * 0.13f) % 1f, 0.6f, 0.9f);
        Color second = Color.getHSBColor((seed * 0.13f + 0.5f) % 1f, 0.7f, 0.4f);
        graphics.setPaint(new GradientPaint(0, 0, first, width, height, second));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        int size = height / 3;
        graphics.fillOval((seed * 37) % (width - size), (seed * 53) % (height - size), size, size);
        graphics.dispose();
        if (grain) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int noise = random.nextInt(33) - 16;
                    int rgb = image.getRGB(x, y);
                    int r = clamp(((rgb >> 16) & 0xff) + noise);
                    int g = clamp(((rgb >> 8) & 0xff) + noise);
                    int b = clamp((rgb & 0xff) + noise);
                    image.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam quality = writer.getDefaultWriteParam();
            quality.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            quality.setCompressionQuality(0.85f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), quality);
            writer.dispose();
            output.flush();
            return bytes.toByteArray();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
