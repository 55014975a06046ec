/*
 * Tests that TagScript rewrites a script file by putting a tag block into its code and that
 * untagging gives the script back with CRLF line endings. Each test writes a script into a
 * temporary folder, runs the TagScript constructor on it, and compares what was written with texts
 * built from the START and END marker lines. The header field holds the header block of the last
 * process call, so each expectation must be built after that call. Console output and command-line
 * runs are checked through a swapped System.out and a child Java process.
 */
package com.dorratra.introscope.agent.tagscripttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagScriptTest {

	/**
	 * Every inserted block sits between these two marker lines, which are built from TagScript's
	 * own constants.
	 */
	private static final String START = "//" + TagScript.CA_TAG + " " + TagScript.WarningMessage + "\r\n";
	private static final String END = "//end " + TagScript.CA_TAG + "\r\n";
	private static final String START_LOGIN = START
			+ "\t\tlr_save_string(lr_eval_string(\"{currentTransaction}\"),\"previousTransaction\");\r\n"
			+ "\t\tlr_save_string(\"Login\" ,\"currentTransaction\");\r\n"
			+ "\t\tweb_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));\r\n" + END;
	private static final String END_LOGIN = START
			+ "\t\tweb_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{previousTransaction}\"));\r\n" + END;
	private static final String RESET = START
			+ "\t\tlr_save_string(\"default\" ,\"currentTransaction\");\r\n"
			+ "\t\tweb_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));\r\n" + END;
	/**
	 * The script uses bare newlines while every expectation uses CRLF, so the tests also check
	 * that the tool writes CRLF endings.
	 */
	private static final String ACTION = "Action()\n{\n\tlr_start_transaction(\"Login\");\n\tlr_end_transaction(\"Login\", LR_AUTO);\n\treturn 0;\n}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The header block that the last call of process built. */
	private String header;

	private File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Processes source into source.out, as main does for SOURCE TARGET, and returns what was written. */
	private String process(File source, boolean production, boolean untag) throws IOException {
		// The target is the source path plus ".out", so a later untag call can find the tagged
		// file by that name.
		File target = new File(source.getPath() + ".out");
		// The header is rebuilt from the instance's methodFileHeader because it depends on the
		// script; for Action.c it saves "Action" as the current transaction.
		header = START + new TagScript(source, target, production, untag, false).methodFileHeader + "\r\n" + END;
		return read(target);
	}

	private String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The PrintStream flushes on each println, so the buffer holds every line before it is
		// read.
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			// System.out is restored in finally, so an exception in run does not leave later
			// output captured.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void tagsForPerformanceTesting() throws IOException {
		String tagged = process(write("Action.c", ACTION), false, false);
		// The header follows the opening brace, START_LOGIN comes before the start call, END_LOGIN
		// before the end call, and RESET before return.
		assertEquals("Action()\r\n{\r\n" + header + START_LOGIN + "\tlr_start_transaction(\"Login\");\r\n"
				+ END_LOGIN + "\tlr_end_transaction(\"Login\", LR_AUTO);\r\n" + RESET + "\treturn 0;\r\n}\r\n", tagged);
		assertTrue(header.contains("lr_whoami(&id, &vuser_group, &scid);"));
		assertTrue(header.contains("lr_save_string(\"Action\",\"currentTransaction\");"));
	}

	@Test
	public void tagsForProductionWithTheHostName() throws IOException {
		String tagged = process(write("Action.c", ACTION), true, false);
		assertTrue(tagged.startsWith("Action()\r\n{\r\n" + header));
		assertTrue(header.contains("vuser_host = lr_get_host_name();"));
		assertFalse(header.contains("lr_whoami"));
	}

	@Test
	public void untagGivesBackTheScript() throws IOException {
		process(write("Action.c", ACTION), false, false);
		assertEquals(ACTION.replace("\n", "\r\n"), process(new File(folder.getRoot(), "Action.c.out"), false, true));
	}

	@Test
	public void tagsInPlaceAndKeepsABackup() throws IOException {
		File script = write("Action.c", ACTION);
		new TagScript(script, script, false, false, false);
		// A backup is named after the source, then an underscore, digits and ".back", and it keeps
		// the original LF text.
		File[] backups = folder.getRoot().listFiles((dir, name) -> name.matches("Action\\.c_\\d+\\.back"));
		assertEquals(1, backups.length);
		assertEquals(ACTION, read(backups[0]));
		assertTrue(read(script).startsWith("Action()\r\n{\r\n" + START));
	}

	@Test
	public void reportsASourceThatCannotBeRead() {
		File missing = new File(folder.getRoot(), "Missing.c");
		String out = printed(() -> new TagScript(missing, new File(folder.getRoot(), "out.c"), false, false, false));
		assertTrue(out, out.contains("[ERROR]") && out.contains(missing.getPath()));
		// A source that cannot be read leaves no target file behind.
		assertFalse(new File(folder.getRoot(), "out.c").exists());
		// In place, the failed rename is reported and nothing is written.
		out = printed(() -> new TagScript(missing, missing, false, false, false));
		assertTrue(out, out.contains("Cannot rename " + missing.getAbsolutePath() + " to " + missing.getAbsolutePath() + "_"));
		// The folder is empty, so neither a backup nor a target was made.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void printsTheVersionAndUsage() throws Exception {
		// The arguments are run once with none and once with an unknown flag; both must print the
		// version and usage text and exit with status 0.
		for (String[] args : new String[][] { {}, { "-bogus", "a.c", "b.c" } }) {
			String[] command = new String[args.length + 4];
			command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			command[1] = "-cp";
			command[2] = System.getProperty("java.class.path");
			command[3] = TagScript.class.getName();
			System.arraycopy(args, 0, command, 4, args.length);
			// Standard error is merged into standard output, so the regex sees whichever stream
			// the text went to.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, process.waitFor());
			assertTrue(out, out.matches("(?s)TagScript [^{}\\s]+ \\(build [^{}\\s]+\\)\\R+Usage:.*-production SOURCE TARGET.*-untag SOURCE TARGET.*-gui.*"));
		}
	}

	@Test
	public void tagsEachLineOnceAndUntagsBack() throws IOException {
		// Each case holds a file name, the script, the text expected before the header and the
		// text expected between the header and RESET; a declaration such as "int i;" stays above
		// the header.
		String[][] cases = {
				{ "vuser_init.c", "vuser_init()\n{\n\tint i;\n\treturn 0;\n}\n", "vuser_init()\r\n{\r\n\tint i;\r\n", "" },
				{ "Action.c", "Action()\n{\n\n\tlr_start_transaction(\"Login\");\n\treturn 0;\n}\n", "Action()\r\n{\r\n\r\n", START_LOGIN + "\tlr_start_transaction(\"Login\");\r\n" },
				{ "vuser_end.c", "vuser_end() {\nSKIP\n\treturn 0;\n}\n", "vuser_end() {\r\n", "SKIP\r\n" } };
		for (String[] c : cases) {
			String tagged = process(write(c[0], c[1]), false, false);
			assertEquals(c[2] + header + c[3] + RESET + "\treturn 0;\r\n}\r\n", tagged);
			assertEquals(c[1].replace("\n", "\r\n"), process(new File(folder.getRoot(), c[0] + ".out"), false, true));
		}
	}

	@Test
	public void retaggingChangesNothing() throws IOException {
		for (String script : new String[] { ACTION, "Action()\n{\n\n\tint i;\n\tlr_start_transaction(\"Login\");\n\treturn 0;\n}\n" }) {
			String tagged = process(write("Action.c", script), false, false);
			// Tagging an already tagged file must give the same text, so existing blocks are not
			// added a second time.
			assertEquals(tagged, process(write("Action.c", tagged), false, false));
		}
	}
}
