/*
 * Integration tests that drive the running MIDlet with emulated key presses and check the state of
 * its text and FB2 reader, image viewer, HEX editor and class viewer. Each test writes input
 * files, opens them from a folder list, waits until the app has finished loading, and then
 * compares its fields or the display with expected values. The picture and image helpers build
 * test images in memory with ImageIO. The lines, viewer and icon helpers poll before reading, so
 * the tests do not depend on how long loading takes.
 */
package app.ui;

import static app.ui.BrowserIT.*;
import static app.ui.Phone.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** Jobs 9, 10, 14 and 15: text and FB2 reader, image viewer, HEX editor, class viewer. */
public class ViewerIT {
	@Before
	public void startMidlet() throws Exception {
		// Runs before every test, so each test starts from a freshly started app rather than from
		// the tabs another test left open.
		start();
	}

	/**
	 * Builds a 300x400 image whose left half (x < 150) has the given colour and whose right half
	 * is green 0x00FF00, so pixel (5, 5) has the given colour and (200, 60) is green.
	 */
	static BufferedImage picture(int colour) {
		BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 300; x++) {
				img.setRGB(x, y, x < 150 ? colour : 0x00FF00);
			}
		}
		return img;
	}

	/**
	 * Encodes pictures in the named format. One frame uses a plain write; more frames use a write
	 * sequence in which frame i gets a left half of 0xFF0000 >> 8i, so three frames give red, then
	 * green (the whole frame green), then blue.
	 */
	static byte[] image(String format, int frames) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		if (frames == 1) {
			writer.write(picture(0xFF0000));
		} else {
			writer.prepareWriteSequence(null);
			for (int i = 0; i < frames; i++) {
				writer.writeToSequence(new IIOImage(picture(0xFF0000 >> (8 * i)), null, null), null);
			}
			writer.endWriteSequence();
		}
		// Closing flushes the image stream into the byte buffer; reading toByteArray before this
		// could miss the tail of the file.
		out.close();
		return bytes.toByteArray();
	}

	/** Opens the named file of root c in a new tab and waits for its viewer's tab. */
	static Object open(String folder, String file) throws Exception {
		Object list = openFolder(folder);
		select(list, file);
		return canvas();
	}

	/**
	 * Returns items only after progress reads -1, so a list that is still being filled is never
	 * checked.
	 */
	static Vector<?> lines(final Object canvas) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(canvas, "progress").equals(-1);
			}
		});
		return (Vector<?>) get(canvas, "items");
	}

	static Vector<String> toasts() throws Exception {
		Object toast = get(type("MainCanvas"), "toast");
		// The messages array can hold more slots than are in use, so only the first count entries
		// are taken.
		return new Vector<String>(Arrays.asList((String[]) get(toast, "messages")).subList(0, (Integer) get(toast, "count")));
	}

	/** Waits for a toast; each one is shown for 1.75 s, so two far apart are not queued together. */
	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return toasts().contains(text);
			}
		});
	}

	@Test
	public void textReaderDecodesWindows1251WrapsAndScrollsToTheEnd() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			// Each of the 60 lines is wider than the screen, so wrapping must give more than 60
			// display lines.
			text.append("Строка номер ").append(i).append(" с текстом для переноса по ширине экрана\r\n");
		}
		write("t/cp.txt", text.toString().getBytes("windows-1251"));
		Object reader = open("t/", "cp.txt");
		Vector<?> lines = lines(reader);
		// The break falls after "для", and the trailing space stays on the first piece.
		assertEquals("Строка номер 0 с текстом для ", lines.elementAt(0));
		assertTrue(lines.size() > 60);
		javax.microedition.lcdui.Font font = ((javax.microedition.lcdui.Font[]) get(type("BaseScreen"), "fonts"))[0];
		int width = (Short) get(type("BaseScreen"), "screenWidth");
		for (Object line : lines) {
			assertTrue(line.toString(), font.stringWidth(line.toString()) < width);
		}
		Object view = get(reader, "textView");
		press(DOWN);
		int itemHeight = (Byte) get(type("BaseScreen"), "itemHeight");
		// One DOWN press scrolls by exactly one item height.
		assertEquals(-itemHeight, get(view, "OFF"));
		// Pressing RIGHT once per line overshoots, so the offset must be clamped at the end. For
		// example, with 100 lines, an item height of 20 and a screen height of 320, OFF is -2000 +
		// 320 - 60 = -1740.
		press(RIGHT, lines.size());
		Thread.sleep(300);
		int screenHeight = (Short) get(type("BaseScreen"), "screenHeight");
		assertEquals(-lines.size() * itemHeight + screenHeight - itemHeight * 3, get(view, "OFF"));
	}

	@Test
	public void textReaderTakesUtf8WithABom() throws Exception {
		write("t/u8.txt", "\uFEFFПривет, мир\nщука {x~y}".getBytes("UTF-8"));
		Vector<?> lines = lines(open("t/", "u8.txt"));
		// The BOM is not stripped: it stays at the start of the first line.
		assertEquals("\uFEFFПривет, мир", lines.elementAt(0));
		assertEquals("щука {x~y}", lines.elementAt(1));
	}

	@Test
	public void fictionBookShowsTheTextOfItsParagraphs() throws Exception {
		// single quotes, and a book cut off inside a tag
		write("t/book.fb2", ("<?xml version='1.0' encoding='windows-1251'?><FictionBook><description><title-info>Автор</title-info></description>"
				+ "<body><p>Первый <strong>жирный</strong> абзац</p></body></Fiction").getBytes("windows-1251"));
		write("t/bom.fb2", "\uFEFF<FictionBook><body><p>Без объявления</p></body></FictionBook>".getBytes("UTF-8"));
		// book.fb2 ends inside a closing tag, and bom.fb2 has no XML declaration, only a UTF-8
		// BOM.
		Object reader = open("t/", "book.fb2");
		assertEquals("FB2 ридер/", get(reader, "currentPath"));
		// The strong tag is dropped, and its text is joined into the paragraph.
		assertTrue(lines(reader).elementAt(0).toString().startsWith("Первый жирный абзац"));
		assertTrue(lines(open("t/", "bom.fb2")).elementAt(0).toString().startsWith("Без объявления"));
	}

	@Test
	public void rtfAnd7zShowTheirMessages() throws Exception {
		write("t/a.rtf", "{\\rtf1 text}".getBytes());
		write("t/a.7z", "7z".getBytes());
		Object list = openFolder("t/");
		highlight(list, "a.rtf");
		press(SELECT);
		waitForToast("RTF содержит ошибки в коде");
		highlight(list, "a.7z");
		press(SELECT);
		waitForToast("7Z всё еще в разработке");
		// Neither file opens a viewer: each one only shows a toast, and the folder list stays on
		// screen.
		assertSame(list, canvas());
	}

	/**
	 * Tests for red with thresholds instead of exact equality, so lossy JPEG colours still pass.
	 * Red must be above 200 and green below 60; blue is ignored.
	 */
	static boolean isRed(javax.microedition.lcdui.Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return (argb[0] >> 16 & 255) > 200 && (argb[0] >> 8 & 255) < 60;
	}

	static Object viewer(final Object tab) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// imageKind stays 0 until the image is loaded; the tests expect 1 for a still
				// image and 2 for an animated one.
				return !get(tab, "session", "imageViewer", "imageKind").equals(0);
			}
		});
		return get(tab, "session", "imageViewer");
	}

	@Test
	public void imageViewerShowsStillAndAnimatedImagesAndPans() throws Exception {
		write("i/p.png", image("png", 1));
		write("i/j.jpg", image("jpeg", 1));
		write("i/g.gif", image("gif", 3));
		for (String name : new String[] { "p.png", "j.jpg" }) {
			Object still = viewer(open("i/", name));
			assertEquals(1, get(still, "imageKind"));
			assertTrue(name, isRed((javax.microedition.lcdui.Image) get(still, "thumbnail"), 5, 5));
		}
		Object gif = viewer(open("i/", "g.gif"));
		assertEquals(2, get(gif, "imageKind"));
		assertEquals(3, get(gif, "frameReader", "frameCount"));
		// past the scroll bars' time no key asks for a frame
		Thread.sleep(1700);
		// Samples the frame index 20 times, 50 ms apart (about one second), and expects more than
		// one distinct value, which shows that the animation advances on its own.
		Set<Object> frames = new HashSet<Object>();
		for (int i = 0; i < 20; i++) {
			frames.add(get(gif, "frameReader", "frameIndex"));
			Thread.sleep(50);
		}
		assertTrue(frames.toString(), frames.size() > 1);
		int y = (Integer) get(gif, "offsetY"), x = (Integer) get(gif, "offsetX");
		press(DOWN);
		press(RIGHT);
		// DOWN and RIGHT must each move the view, so both offsets have to grow.
		assertTrue((Integer) get(gif, "offsetY") > y && (Integer) get(gif, "offsetX") > x);
		// a second frame of 100x100 blue at (50, 50) is drawn over the first at its own rows
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(picture(0xFF0000), null, null), null);
		BufferedImage part = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = part.getGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 100, 100);
		// Edits the native GIF metadata tree so that the frame's ImageDescriptor places it at (50,
		// 50). The 100x100 blue patch then covers x and y from 50 to 149.
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(part), null);
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode place = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
		place.setAttribute("imageLeftPosition", "50");
		place.setAttribute("imageTopPosition", "50");
		meta.setFromTree("javax_imageio_gif_image_1.0", root);
		writer.writeToSequence(new IIOImage(part, null, meta), null);
		writer.endWriteSequence();
		out.close();
		write("i/part.gif", bytes.toByteArray());
		Object frame = ((Vector<?>) get(viewer(open("i/", "part.gif")), "frameReader", "frames")).elementAt(1);
		javax.microedition.lcdui.Image second = (javax.microedition.lcdui.Image) get(frame, "image");
		int[] argb = new int[3];
		// (60, 49) is one row above the patch, so it is red from the first frame; (60, 50) is
		// inside the patch, so it is blue; (200, 60) lies outside it in the green right half.
		second.getRGB(argb, 0, 1, 60, 49, 1, 1);
		second.getRGB(argb, 1, 1, 60, 50, 1, 1);
		second.getRGB(argb, 2, 1, 200, 60, 1, 1);
		// green is colour 0, which a frame with no transparency draws too
		assertEquals("[ffff0000, ff0000ff, ff00ff00]", String.format("[%x, %x, %x]", argb[0], argb[1], argb[2]));
	}

	@Test
	public void aSmallImageIsCentredBelowTheHeader() throws Exception {
		BufferedImage small = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics g = small.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 120, 80);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(small, "png", bytes);
		write("i/small.png", bytes.toByteArray());
		viewer(open("i/", "small.png"));
		final int itemHeight = (Byte) get(type("BaseScreen"), "itemHeight");
		final int screenHeight = (Short) get(type("BaseScreen"), "screenHeight");
		// the display is read while the emulator may be painting it, so a torn frame is read again
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				javax.microedition.lcdui.Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
				// top is -1 until the first red row is found, so the first match sets it and later
				// matches keep it.
				int top = -1, rows = 0;
				for (int y = 0; y < screenHeight; y++) {
					// left of the tab strip's thumbnails
					if (isRed(screen, screen.getWidth() / 2 - 50, y)) {
						top = top < 0 ? y : top;
						rows++;
					}
				}
				// The 80-pixel-high image must be centred in the space below two header rows. With
				// an item height of 20 and a screen height of 320, top is 40 + 260 / 2 - 40 = 130.
				return rows == 80 && top == (itemHeight << 1) + (screenHeight - itemHeight * 3) / 2 - 40;
			}
		});
	}

	static Object entry(Object list, String name) throws Exception {
		// Relies on names and items sharing one order. A missing name gives index -1, and
		// elementAt then throws.
		return ((Vector<?>) get(list, "items")).elementAt(names(list).indexOf(name));
	}

	static int[] icon(final Object list, String name) throws Exception {
		final Object entry = entry(list, name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Also requires the list to be the current canvas, so the icon is read only after
				// returning to the folder.
				return canvas() == list && get(entry, "imagePixels") != null;
			}
		});
		return (int[]) get(entry, "imagePixels");
	}

	@Test
	public void aViewedImageBecomesItsFilesIconAlsoAfterARestart() throws Exception {
		write("ic/p.png", image("png", 1));
		Object list = openFolder("ic/");
		select(list, "p.png");
		viewer(canvas());
		press('6');
		int[] pixels = icon(list, "p.png");
		// 256 pixels form a 16 by 16 square. Index 0 lies in picture's red left half, and index
		// 15, the end of the first row, lies in its green right half.
		assertEquals(256, pixels.length);
		assertEquals(0xFFFF0000, pixels[0]);
		assertEquals(0xFF00FF00, pixels[15]);
		start();
		// After a second start, the same pixels come back, so the icon outlives a restart.
		assertArrayEquals(pixels, icon(openFolder("ic/"), "p.png"));
	}

	@Test
	public void hexEditorRaisesAndDeletesBytesAndSavesThem() throws Exception {
		File file = write("h/data.bin", new byte[] { 0x10, 0x20, 0x30, 0x40, 0x50, (byte) 0xC0 });
		highlight(openFolder("h/"), "data.bin");
		command("HEX редактор");
		final Object hex = get(canvas(), "session", "hexViewer");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(hex, "data") != null;
			}
		});
		press(RIGHT);
		press('3');
		press(RIGHT);
		press('7');
		// After the four presses the cursor is at offset 2. The expected bytes show byte 1 raised
		// from 0x20 to 0x21 and the byte 0x30 removed.
		assertEquals(2, get(hex, "offset"));
		press(LEFT_SOFT);
		Thread.sleep(300);
		Object data = get(hex, "data");
		// buf may be longer than the data, so it is cut to count before comparing.
		byte[] shown = Arrays.copyOf((byte[]) get(data, "buf"), (Integer) get(data, "count"));
		assertArrayEquals(new byte[] { 0x10, 0x21, 0x40, 0x50, (byte) 0xC0 }, shown);
		// The file on disk must match what is shown, which proves that the soft-key press saved
		// the edit.
		assertArrayEquals(shown, Files.readAllBytes(file.toPath()));
	}

	/** A small class for the class viewer. */
	static class Sample {
		/**
		 * The initial value puts this string, the field name and the class name into the constant
		 * pool the viewer reads.
		 */
		String greeting = "Привет из класса";
	}

	@Test
	public void classViewerShowsTheConstantPoolStrings() throws Exception {
		// Copies the compiled bytes of the nested class from the test classpath into the app's
		// folder.
		write("k/Sample.class", Files.readAllBytes(new File(Sample.class.getResource("ViewerIT$Sample.class").toURI()).toPath()));
		Object viewer = open("k/", "Sample.class");
		assertEquals("Class viewer/", get(viewer, "currentPath"));
		Vector<String> strings = new Vector<String>();
		for (Object field : (Vector<?>) get(viewer, "items")) {
			strings.add(get(field, "text").toString());
		}
		// The class name appears in its internal form, with slashes and a $ before the nested
		// class.
		assertTrue(strings.toString(), strings.containsAll(Arrays.asList("greeting", "Привет из класса", "app/ui/ViewerIT$Sample")));
	}
}
