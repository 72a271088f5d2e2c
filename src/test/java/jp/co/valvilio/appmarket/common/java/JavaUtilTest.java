/*
 * JUnit tests for the plain Java helpers: size labels, recursive file walking, deleting and
 * writing, list utilities, LockObject, annotation lookup and MD5 hex. tree builds a fresh
 * directory under the TemporaryFolder with dot-named files and folders at several depths, so the
 * walkers can be seen skipping them. Each test gets a new temporary folder from the rule, so
 * fixtures do not carry over between tests.
 */
package jp.co.valvilio.appmarket.common.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void byteSizeLabelPicksUnitAndCutsDigits() {
		// 1536 / 1024 = 1.5, so one digit gives "1.5KB". Exactly 1024 stays in bytes as "1024B ",
		// with a trailing space.
		assertEquals("1.5KB", SizeUtil.byteSizeLabel(1536, 1));
		assertEquals("1024B ", SizeUtil.byteSizeLabel(1024, 2));
		// 2092152 / 1048576 = 1.995..., and the expected "1.99MB" shows the digits are cut, not
		// rounded.
		assertEquals("1.99MB", SizeUtil.byteSizeLabel(2 * 1024 * 1024 - 5000, 2));
		assertEquals("3.0GB", SizeUtil.byteSizeLabel(3L * 1024 * 1024 * 1024 + 1, 1));
	}

	private File tree() throws Exception {
		File root = tmp.newFolder("root");
		// mkdirs also creates "sub", so the later file writes into sub have a parent.
		new File(root, "sub/.hidden").mkdirs();
		new File(root, ".dot").mkdirs();
		Files.write(new File(root, "a.txt").toPath(), new byte[] { 1 });
		Files.write(new File(root, "sub/a.txt").toPath(), new byte[] { 2 });
		Files.write(new File(root, "sub/b.txt").toPath(), new byte[] { 3 });
		Files.write(new File(root, "sub/.hidden/c.txt").toPath(), new byte[] { 4 });
		Files.write(new File(root, ".dot/d.txt").toPath(), new byte[] { 5 });
		Files.write(new File(root, ".e.txt").toPath(), new byte[] { 6 });
		return root;
	}

	@Test
	public void walksTreeSkippingDotEntries() throws Exception {
		File root = tree();
		List<File> files = FileUtil.filesRecursive(root);
		// Only the three plain files are found: dot files are left out, and dot directories are
		// not entered.
		assertEquals(new HashSet<File>(Arrays.asList(new File(root, "a.txt"), new File(root, "sub/a.txt"), new File(root, "sub/b.txt"))),
				new HashSet<File>(files));
		List<String> names = FileUtil.filenamesRecursive(root);
		Collections.sort(names);
		// Bare names are returned, so "a.txt" appears twice; sorting removes any dependence on
		// walk order.
		assertEquals(Arrays.asList("a.txt", "a.txt", "b.txt"), names);
	}

	@Test
	public void deleteRecursiveKeepsDirectoriesAndDotEntries() throws Exception {
		File root = tree();
		// Files are removed but directories stay, and anything under a dot name is left as it was.
		FileUtil.deleteRecursive(root);
		assertFalse(new File(root, "a.txt").exists());
		assertFalse(new File(root, "sub/b.txt").exists());
		assertTrue(new File(root, "sub").isDirectory());
		assertTrue(new File(root, "sub/.hidden/c.txt").exists());
		assertTrue(new File(root, ".e.txt").exists());
	}

	@Test
	public void walkersRefuseNullMissingAndPlainFile() throws Exception {
		File file = tmp.newFile("plain");
		File missing = new File(tmp.getRoot(), "missing");
		// Each input fails in its own way: null throws NullPointerException, a missing path gives
		// "not exists" and a plain file gives "not directory". fail() throws an AssertionError,
		// which neither catch block takes.
		for (File bad : new File[] { null, missing, file }) {
			try {
				FileUtil.filesRecursive(bad);
				fail();
			} catch (NullPointerException e) {
				assertNull(bad);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(bad == file ? "not directory" : "not exists"));
			}
		}
		try {
			FileUtil.filenamesRecursive(file);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			FileUtil.deleteRecursive(missing);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void writeFileReplacesContents() throws Exception {
		File file = tmp.newFile("out");
		// The file starts with 100 zero bytes, so the check shows the written bytes are exactly
		// the file's new contents.
		Files.write(file.toPath(), new byte[100]);
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps every 256 values, so the 20000 bytes repeat the pattern 0 to 255.
			data[i] = (byte) i;
		}
		FileUtil.writeFile(file, new ByteArrayInputStream(data));
		assertTrue(Arrays.equals(data, Files.readAllBytes(file.toPath())));
		// available() is 0 at the end of the first part, though the second part follows.
		FileUtil.writeFile(file, new SequenceInputStream(new ByteArrayInputStream(data), new ByteArrayInputStream(data)));
		// The doubled length shows writeFile keeps reading until the end of the stream rather than
		// stopping when available() is 0.
		assertEquals(2 * data.length, file.length());
	}

	@Test
	public void listUtilSortsShufflesAndCopies() {
		List<Integer> list = ListUtil.arrayToList(new Integer[] { 3, 1, 2 });
		ListUtil.sort(list, (a, b) -> a - b);
		assertEquals(Arrays.asList(1, 2, 3), list);
		List<Integer> many = new ArrayList<Integer>();
		for (int i = 0; i < 100; i++) {
			many.add(i);
		}
		List<Integer> shuffled = new ArrayList<Integer>(many);
		ListUtil.shuffle(shuffled);
		// A shuffle of 100 items comes back in the original order with a chance of 1 in 100!, so
		// equality is not expected. Equal sets show no element was lost or duplicated.
		assertFalse(many.equals(shuffled));
		assertEquals(new HashSet<Integer>(many), new HashSet<Integer>(shuffled));
	}

	@Test
	public void lockObjectAdmitsOneHolder() {
		LockObject lock = new LockObject();
		assertTrue(lock.lock());
		// A second lock fails while the lock is held, even for the same caller, until unlock frees
		// it.
		assertFalse(lock.lock());
		assertTrue(lock.isLocked());
		lock.unlock();
		assertFalse(lock.isLocked());
		assertTrue(lock.lock());
	}

	@Deprecated
	@Test
	public void annotationUtilMatchesExactType() throws Exception {
		java.lang.annotation.Annotation[] annotations = getClass().getMethod("annotationUtilMatchesExactType").getAnnotations();
		assertTrue(AnnotationUtil.containsInstanceOf(annotations, Test.class));
		assertFalse(AnnotationUtil.containsInstanceOf(annotations, Rule.class));
		assertSame(getClass().getMethod("annotationUtilMatchesExactType").getAnnotation(Deprecated.class),
				AnnotationUtil.findByClass(annotations, Deprecated.class));
		// findByClass returns null when no annotation of that type is present.
		assertNull(AnnotationUtil.findByClass(annotations, Rule.class));
	}

	@Test
	public void md5HashIsLowercaseHex() throws Exception {
		// Hashes are expected as 32 lowercase hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.hash(""));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5.hash("The quick brown fox jumps over the lazy dog"));
	}
}
