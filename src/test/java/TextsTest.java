/*
 * Gathers every text id the code reads and checks each has a non-blank line in texts.txt, where
 * line n (from 0) is the text of id n. Ids come from regular expressions run over the .java files
 * lying directly in src/main/java and stubs, from the first ten numbers of levelNames, and from
 * two columns of Progress's entries table read by reflection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class TextsTest {
	// the calls and tables that carry text ids; group 1 (and 2) are ids or lists of ids
	private static final Pattern[] READS = {
			Pattern.compile("Device\\s*\\.\\s*getText\\(\\s*(\\d+)\\s*\\)"),
			Pattern.compile("addMenuItem\\(\\s*\\d+\\s*,\\s*(\\d+)"),
			Pattern.compile("makeMenu\\(\\s*(\\d+)\\s*,\\s*(\\d+)"),
			Pattern.compile("newMenu\\([^,()]*,[^,()]*,\\s*(\\d+)\\s*\\)"),
			Pattern.compile("showError\\(\\s*(\\d+)"),
			Pattern.compile("pendingMessageId\\s*=\\s*(\\d+)"),
			Pattern.compile("(?:labelIds|messageIds)\\s*=\\s*\\{([\\d,\\s]*)\\}"),
			// BaseScreen.getValue: the "days away" texts
			Pattern.compile("days < \\d+ \\? (\\d+) : days < \\d+ \\? (\\d+) : (\\d+)") };

	@Test
	void everyTextIdTheCodeReadsHasAText() throws Exception {
		// Line numbers in this list are the ids: texts.get(id) is the text for id.
		List<String> texts = Files.readAllLines(Paths.get("src/main/resources/texts.txt"), StandardCharsets.UTF_8);
		Set<Integer> ids = new TreeSet<>();
		List<Path> sources = new ArrayList<>();
		for(String dir : new String[] { "src/main/java", "stubs" }) {
			// Files.list does not descend into subfolders, so only files directly in each folder
			// are scanned.
			try(Stream<Path> files = Files.list(Paths.get(dir))) {
				files.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
			}
		}
		for(Path source : sources) {
			String code = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
			for(Pattern read : READS) {
				for(Matcher m = read.matcher(code); m.find(); ) {
					for(int g = 1; g <= m.groupCount(); g++) {
						// A group may hold a whole list: " 3, 4" splits into "", "3" and "4", and
						// the empty string is skipped.
						for(String id : m.group(g).split("[,\\s]+")) {
							if(!id.isEmpty()) {
								ids.add(Integer.valueOf(id));
							}
						}
					}
				}
			}
			// MenuScreen's items' info: five title/body pairs
			Matcher info = Pattern.compile("levelNames = new int\\[\\] \\{([\\d,\\s]*)\\}").matcher(code);
			if(info.find()) {
				String[] pairs = info.group(1).trim().split("[,\\s]+");
				// Only the first ten numbers are taken, the five title/body pairs; a list of fewer
				// than ten would throw.
				for(int i = 0; i < 10; i++) {
					ids.add(Integer.valueOf(pairs[i]));
				}
			}
		}
		// the avatar items' names, per look (Progress.getEntryName)
		for(int[] entry : (int[][])Emulator.field(Progress.class, "entries")) {
			ids.add(entry[2]);
			ids.add(entry[6]);
		}
		// Guards against the patterns silently matching nothing, which would make the check below
		// pass vacuously.
		assertTrue(ids.size() > 200, "the scan found the ids");
		List<Integer> missing = new ArrayList<>();
		for(int id : ids) {
			// An id past the end of the file counts as missing just as a blank line does.
			if(id >= texts.size() || texts.get(id).trim().isEmpty()) {
				missing.add(id);
			}
		}
		// Comparing with "[]" puts the missing ids into the failure message.
		assertEquals("[]", missing.toString(), "text ids read but without a text");
	}
}
