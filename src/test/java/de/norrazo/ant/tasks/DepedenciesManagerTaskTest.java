package de.norrazo.ant.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 
 * Runs the task inside Ant, as a build file with a taskdef does, on archives made here and
 * reached through file: URLs.
 * 
 */
public class DepedenciesManagerTaskTest {
	/**
	 * The tempdir attribute that keeps the archives inside the test folder.
	 */
	private static final String TEMP = "tempdir=\"${basedir}/archives\" ";

	/**
	 * The test folder, which is also the project base directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipExtractsLandInTargetRenamedWithVersion() throws Exception {
		libZip();
		run(TEMP);
		// This extract has no target attribute, yet lands in lib.
		assertEquals("lib-1.0/a.jar", read("lib/a.jar"));
		assertEquals("lib-1.0/b.jar", read("ext/b-1.0.jar"));
		// c.txt is named by no extract and must not appear in the extract folder.
		assertFalse(new File(tmp.getRoot(), "archives/extract/lib-1.0/lib-1.0/c.txt").exists());
	}

	@Test
	public void tarGzExtractsFallBackToBaseTarget() throws Exception {
		archive("tools-2.0.tar.gz", "tools/t.jar");
		// The extract has no target, so it falls back to the dependency's baseTarget.
		deps("<dependency id=\"tools\" archive=\"" + url("tools-${version}.tar.gz") + "\" version=\"2.0\" baseTarget=\"tlib\">"
			+ "<extract name=\"tools/t.jar\"/></dependency>");
		run(TEMP);
		assertEquals("tools/t.jar", read("tlib/t.jar"));
	}

	@Test
	public void wildcardMovesAllMatchesButExcludes() throws Exception {
		archive("w.zip", "w/a.jar", "w/b.jar", "w/a-src.jar");
		deps("<dependency id=\"w\" archive=\"" + url("w.zip") + "\">"
			+ "<extract name=\"w/*.jar\" target=\"wild\" excludes=\"*-src.jar\"/></dependency>");
		run(TEMP);
		assertEquals("w/a.jar", read("wild/a.jar"));
		assertEquals("w/b.jar", read("wild/b.jar"));
		assertFalse(new File(tmp.getRoot(), "wild/a-src.jar").exists());
	}

	@Test
	public void upToDateArchiveIsSkippedUnlessForcedOrAnExtractIsMissing() throws Exception {
		String skipped = "All extracts of archive '/lib-1.0.zip' are up-to-date.";
		libZip();
		run(TEMP);
		// The second run, with nothing changed, must skip the archive.
		assertTrue(run(TEMP).contains(skipped));

		File renamed = new File(tmp.getRoot(), "ext/b-1.0.jar");
		Files.write(renamed.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The stale content and a zero timestamp let the next check show that force rewrote the
		// file.
		renamed.setLastModified(0);
		assertFalse(run(TEMP + "force=\"true\"").contains(skipped));
		assertEquals("lib-1.0/b.jar", read("ext/b-1.0.jar"));

		// One missing extract makes the archive out of date without force.
		new File(tmp.getRoot(), "lib/a.jar").delete();
		assertFalse(run(TEMP).contains(skipped));
		assertEquals("lib-1.0/a.jar", read("lib/a.jar"));
	}

	@Test
	public void depedenciesFileIsFoundUnderBasedirOrFailsTheBuild() throws Exception {
		libZip();
		run(TEMP);
		// Deleting it first makes the a.jar check below prove a fresh extract.
		assertTrue(new File(tmp.getRoot(), "lib/a.jar").delete());

		// A comment before the root element leaves the root's entries as they are.
		File named = new File(tmp.newFolder("conf"), "my.xml");
		Files.write(named.toPath(), ("<!-- libs -->" + read("depedencies.xml")).getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(tmp.getRoot(), "depedencies.xml").delete());
		run(TEMP + "depedenciesFile=\"conf/my.xml\"");
		assertEquals("lib-1.0/a.jar", read("lib/a.jar"));

		try {
			run(TEMP + "depedenciesFile=\"missing.xml\"");
			fail("missing.xml does not exist");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Repository 'missing.xml' not found"));
		}
	}

	@Test
	public void entryWithoutIdArchiveOrNamedExtractFailsTheBuild() throws Exception {
		// Each entry lacks one of id, archive and extract name.
		String[] invalid = {
			"<dependency archive=\"" + url("a.zip") + "\"><extract name=\"a.jar\"/></dependency>",
			"<dependency id=\"a\"><extract name=\"a.jar\"/></dependency>",
			"<dependency id=\"a\" archive=\"" + url("a.zip") + "\"><extract target=\"lib\"/></dependency>"
		};
		for (String entry : invalid) {
			// Each loop overwrites depedencies.xml with the next invalid entry.
			deps(entry);
			try {
				run(TEMP);
				fail("accepted " + entry);
			} catch (BuildException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Not all data are valid:"));
			}
		}
	}

	@Test
	public void archivesAreKeptInTempdirAndUnpackedUnderExtract() throws Exception {
		libZip();
		run(TEMP);
		assertTrue(new File(tmp.getRoot(), "archives/lib-1.0.zip").isFile());
		assertTrue(new File(tmp.getRoot(), "archives/extract/lib-1.0/lib-1.0").isDirectory());

		String jvmTemp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		try {
			run("");
		} finally {
			// Restored in finally so a failing run leaves other tests with the JVM's own temp
			// folder.
			System.setProperty("java.io.tmpdir", jvmTemp);
		}
		assertTrue(new File(tmp.getRoot(), "depedencies/lib-1.0.zip").isFile());
	}

	/**
	 * Makes lib-1.0.zip and a depedencies.xml that takes its a.jar into lib and its b.jar, renamed,
	 * into ext.
	 */
	private void libZip() throws Exception {
		archive("lib-1.0.zip", "lib-1.0/a.jar", "lib-1.0/b.jar", "lib-1.0/c.txt");
		deps("<dependency id=\"lib\" archive=\"" + url("lib-${version}.zip") + "\" version=\"1.0\">"
			+ "<extract name=\"lib-${version}/a.jar\"/>"
			+ "<extract name=\"lib-${version}/b.jar\" target=\"ext\" renameTo=\"b-${version}.jar\"/>"
			+ "</dependency>");
	}

	/**
	 * Writes an archive into the repo folder, zip or tar.gz by its name, each entry holding its
	 * own name.
	 */
	private void archive(String file, String... entries) throws Exception {
		File repo = new File(tmp.getRoot(), "repo");
		repo.mkdirs();
		OutputStream out = new FileOutputStream(new File(repo, file));
		if (file.endsWith("tar.gz")) {
			TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(out));
			for (String entry : entries) {
				TarEntry e = new TarEntry(entry);
				// The size must be set before writing; the name's length matches its byte count
				// only because the names are ASCII.
				e.setSize(entry.length());
				tar.putNextEntry(e);
				tar.write(entry.getBytes(StandardCharsets.UTF_8));
				tar.closeEntry();
			}
			// Closing the tar also finishes the gzip stream and closes the file.
			tar.close();
		} else {
			ZipOutputStream zip = new ZipOutputStream(out);
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes(StandardCharsets.UTF_8));
			}
			zip.close();
		}
	}

	/**
	 * The file: URL of an archive in the repo folder, "${version}" left in place.
	 */
	private String url(String file) {
		// File.toURI ends with a slash only when repo already exists as a folder, so archive()
		// must run first for a usable URL.
		return new File(tmp.getRoot(), "repo").toURI() + file;
	}

	/**
	 * Writes depedencies.xml into the base directory around the given archive entries.
	 */
	private void deps(String entries) throws Exception {
		Files.write(new File(tmp.getRoot(), "depedencies.xml").toPath(),
			("<depedencies>" + entries + "</depedencies>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The content of a file under the base directory.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a build file that declares the task with a taskdef and calls it with the given
	 * attributes, and returns what Ant logged.
	 */
	private String run(String attributes) throws Exception {
		File buildFile = new File(tmp.getRoot(), "build.xml");
		Files.write(buildFile.toPath(), ("<project default=\"deps\">"
			+ "<taskdef name=\"depedencies\" classname=\"de.norrazo.ant.tasks.DepedenciesManagerTask\"/>"
			+ "<target name=\"deps\"><depedencies " + attributes + "/></target></project>")
			.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		// Auto-flush makes sure the log holds every message when it is read.
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		// The up-to-date check looks for a message Ant logs at info level.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		Project project = new Project();
		project.addBuildListener(logger);
		// Called before configureProject so the taskdef and core tasks are available.
		project.init();
		// Surefire's basedir system property would otherwise stand for the build file's folder.
		project.setBaseDir(tmp.getRoot());
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget("deps");
		return log.toString("UTF-8");
	}
}
