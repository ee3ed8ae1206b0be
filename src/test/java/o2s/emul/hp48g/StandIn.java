package o2s.emul.hp48g;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Packs a ROM as text, hex nibbles in memory order, into the binary 48grom: two a byte, low first. */
final class StandIn {
	static final String TEXT = "stubs/48grom.txt";

	/** The first word of each line that is not a comment holds one instruction's nibbles. */
	static String nibbles(String text) {
		StringBuilder sb = new StringBuilder();
		for (String l : text.split("\n"))
			if (!l.isBlank() && !l.startsWith("#")) sb.append(l.trim().split("\\s+")[0]);
		return sb.toString();
	}

	static File write(File dir, String nibbles) throws IOException {
		byte[] b = new byte[(nibbles.length() + 1) / 2];
		for (int i = 0; i < nibbles.length(); i++)
			b[i / 2] |= Character.digit(nibbles.charAt(i), 16) << (4 * (i % 2));
		File rom = new File(dir, "48grom");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(b);
		}
		return rom;
	}

	/** The stand-in of stubs/ as 48grom in dir, the app's external files folder. */
	static File install(File dir) throws IOException {
		dir.mkdirs();
		return write(dir, nibbles(new String(Files.readAllBytes(Paths.get(TEXT)))));
	}
}
