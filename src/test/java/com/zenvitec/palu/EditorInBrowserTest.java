/*
 * Runs editor.html in a headless chromium process instead of Android. The test reads the page from
 * src/main/assets (relative to the working directory), injects a script before the closing body
 * tag and has chromium print the DOM after its virtual time budget. The script calls
 * window.onTitanium with the commands DrawActivity sends, dispatches pointer events on the canvas,
 * samples the pixel at 60,60 and writes the results as lines of a pre element with id result. The
 * test reads those lines back with a regex. A chromium executable must be on the PATH.
 */
package com.zenvitec.palu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * assets/editor.html in a real browser engine (Debian's headless Chromium): the commands
 * DrawActivity sends draw on its canvas, done returns the data, and init draws that data again.
 */
public class EditorInBrowserTest {
	/**
	 * Results in order: pixel after the stroke, first done answer, pixel after clear, pixel after
	 * init with that data, done with nothing changed, pixel after erase, and done after erase. The
	 * stroke from 20,20 to 100,100 passes through 60,60, and substring(14) drops the 14-character
	 * ##strokedata## marker before the data is fed back.
	 */
	private static final String SCRIPT = "<script>(function () {\n"
			+ "var T = window.onTitanium, c = document.getElementById('canvas'), ctx = c.getContext('2d');\n"
			+ "function ev(type, x, y) { c.dispatchEvent(new PointerEvent(type, {clientX: x, clientY: y, bubbles: true, pointerId: 1})); }\n"
			+ "function px(x, y) { return Array.prototype.join.call(ctx.getImageData(x, y, 1, 1).data, ','); }\n"
			+ "T({type: 'init', params: {drawData: '', areax: 200, areay: 200, stampPath: []}});\n"
			+ "T({type: 'setMode', params: {mode: 'stroke', readonly: 'NO'}});\n"
			+ "T({type: 'setStrokeStyle', params: {width: 6, color: '#ff0000', opacity: 1, lineCap: 'round', lineJoin: 'round'}});\n"
			+ "ev('pointerdown', 20, 20); ev('pointermove', 100, 100); ev('pointerup', 100, 100);\n"
			+ "var r = {drawn: px(60, 60)}; r.done = T({type: 'done'});\n"
			+ "T({type: 'clear'}); r.cleared = px(60, 60);\n"
			+ "T({type: 'init', params: {drawData: r.done.substring(14), areax: 200, areay: 200, stampPath: []}});\n"
			+ "r.redrawn = px(60, 60); r.unchanged = T({type: 'done'});\n"
			+ "T({type: 'setMode', params: {mode: 'erase', readonly: 'NO'}}); T({type: 'setEraseStyle', params: {width: 20}});\n"
			+ "ev('pointerdown', 60, 60); ev('pointerup', 60, 60); r.erased = px(60, 60); r.afterErase = T({type: 'done'});\n"
			+ "var pre = document.createElement('pre'); pre.id = 'result';\n"
			+ "pre.textContent = [r.drawn, r.done, r.cleared, r.redrawn, r.unchanged, r.erased, r.afterErase].join('\\n');\n"
			+ "document.body.appendChild(pre);\n"
			+ "})();</script>\n";

	@Test
	public void commandsDrawAndDoneDataDrawsAgain() throws Exception {
		String editor = new String(Files.readAllBytes(new File("src/main/assets/editor.html").toPath()), StandardCharsets.UTF_8);
		File page = File.createTempFile("editor-check", ".html");
		Files.write(page.toPath(), editor.replace("</body>", SCRIPT + "</body>").getBytes(StandardCharsets.UTF_8));
		// A fresh temporary profile keeps the run apart from any other chromium profile.
		File profile = Files.createTempDirectory("chromium-profile").toFile();
		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
				"--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
				"--disable-sync", "--user-data-dir=" + profile, "--virtual-time-budget=3000", "--dump-dom",
				page.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Stdout is read to the end before waitFor, so the process cannot block on a full output
		// pipe.
		String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
		Matcher m = Pattern.compile("<pre id=\"result\">([^<]*)</pre>").matcher(dom);
		assertTrue(dom, m.find());
		String[] r = m.group(1).split("\n");
		// Opaque red after the stroke, then transparent after clear, then red again once the
		// returned data is drawn back.
		assertEquals("255,0,0,255", r[0]);
		// The returned data starts with the marker, then the stroke line with the colour, the
		// width and the two points that were given.
		assertTrue(r[1], r[1].startsWith("##strokedata##1.s|#ff0000|6|1|20,20 100,100"));
		assertEquals("0,0,0,0", r[2]);
		assertEquals("255,0,0,255", r[3]);
		// Unchanged data after init makes done return only the not-modified marker.
		assertEquals("##notmodified##", r[4]);
		assertEquals("0,0,0,0", r[5]);
		// Once the stroke is erased, done returns the marker followed only by the leading 1. and
		// no stroke.
		assertEquals("##strokedata##1.", r[6]);
	}
}
