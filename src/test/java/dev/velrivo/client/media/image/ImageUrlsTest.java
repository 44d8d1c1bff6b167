package dev.velrivo.client.media.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.velrivo.client.media.image.ImageUrls.ImgurKind;
import dev.velrivo.client.media.image.ImageUrls.ImgurRef;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ImageUrlsTest
{
	private static ImgurRef imgur(String url)
	{
		return ImageUrls.parseImgur(URI.create(url));
	}

	@Test
	void imgurLinksAreClassifiedWithCaseKeptInTheId()
	{
		assertEquals(new ImgurRef(ImgurKind.DIRECT, "AbC123", "png"), imgur("https://i.imgur.com/AbC123.PNG"));
		assertEquals(new ImgurRef(ImgurKind.PAGE, "AbC123", ""), imgur("https://imgur.com/AbC123"));
		var gifv = imgur("https://imgur.com/AbC123.gifv");
		assertEquals(ImgurKind.DIRECT, gifv.kind());
		assertEquals(URI.create("https://i.imgur.com/AbC123.mp4"), gifv.directUri());
		assertEquals(URI.create("https://imgur.com/a/xyz12"), imgur("https://imgur.com//a//xyz12/").pageUri());
		assertEquals(ImgurKind.GALLERY, imgur("https://m.imgur.com/gallery/xyz12").kind());
		assertNull(imgur("https://imgur.com/a/xyz12.png"));
		assertNull(imgur("https://notimgur.com/AbC123"));
		assertNull(imgur("https://i.imgur.com/a/AbC123.png"));
		assertNull(imgur("https://i.imgur.com/AbC123.exe"));
		assertNull(imgur("https://imgur.com/ab"));
	}

	@Test
	void pageMediaPrefersASafeVideoAndRebuildsTheUri()
	{
		var html = "<meta property=\"og:image\" content=\"https://i.imgur.com/a1b.png?x=1&amp;y=2\">"
			+ "<meta name='og:video' content='http://i.imgur.com/a1b.mp4'>"
			+ "<meta property=\"og:video\" content=\"https://evil.example/a1b.mp4\">";
		assertEquals(URI.create("https://i.imgur.com/a1b.png"), ImageUrls.extractPageMedia(html));
		var withVideo = html + "<META content=\"https://I.IMGUR.COM:443/a1b.mp4#t\" property=\"OG:VIDEO\">";
		assertEquals(URI.create("https://i.imgur.com/a1b.mp4"), ImageUrls.extractPageMedia(withVideo));
		assertNull(ImageUrls.extractPageMedia("<meta property=\"og:image\" content=\"https://user@i.imgur.com/a.png\">"));
	}

	@Test
	void titleIsTheDecodedFileNameOrTheHost()
	{
		assertEquals("My Pic one.png", ImageUrls.titleFor(URI.create("https://x.example/a/My+Pic%20one.png")));
		assertEquals("100%.png", ImageUrls.titleFor(URI.create("https://x.example/100%25.png")));
		assertEquals("x.example", ImageUrls.titleFor(URI.create("https://x.example/")));
	}

	@Test
	void formatIsSniffedFromMagicBytes()
	{
		assertEquals(ImageFormat.PNG, sniff(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}));
		assertNull(ImageFormat.sniff(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 4));
		assertEquals(ImageFormat.JPEG, sniff(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
		assertEquals(ImageFormat.GIF, sniff("GIF89a".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(ImageFormat.WEBP, sniff("RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(ImageFormat.MP4, sniff("\0\0\0\u0018ftypisom".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(ImageFormat.BMP, sniff(Arrays.copyOf("BM".getBytes(StandardCharsets.US_ASCII), 14)));
		assertNull(sniff("<html><body>".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void formatIsReadFromThePathOrContentType()
	{
		assertEquals(ImageFormat.JPEG, ImageFormat.fromPath("https://x.example/a.b/photo.JPEG"));
		assertNull(ImageFormat.fromPath("https://x.example/dir.png/file"));
		assertEquals(ImageFormat.PNG, ImageFormat.fromContentType("Image/PNG; charset=x"));
		assertEquals(ImageFormat.JPEG, ImageFormat.fromContentType("image/pjpeg"));
		assertNull(ImageFormat.fromContentType("text/html"));
	}

	private static ImageFormat sniff(byte[] head)
	{
		return ImageFormat.sniff(head, head.length);
	}
}
