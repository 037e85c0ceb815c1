/*
 * Runs Countstart in a separate JVM with a temporary folder as its working directory, then checks
 * its console output, the mixi.xls workbook it writes, and the explorer.log file that appears
 * afterwards. run starts the process with the current class path, writes the given stdin, and
 * returns the merged output once the process has exited. The first test copies the example pages
 * and one page without diary structure into a mixi folder and inspects the four sheets. The second
 * test starts with no mixi folder at all.
 */
package belvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts Countstart as its own process, since it works in its working folder and keeps static state. */
public class CountstartTest {

    /**
     * A fresh folder for each test means each run sees only the files that test creates.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(File dir, String stdin) throws Exception {
        // Uses the running JVM's java binary and class path, with UTF-8 as the default encoding so
        // the Japanese output decodes correctly below.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "belvaZa.Countstart");
        // Merging stderr into stdout lets one read drain the process, so it cannot stall on a full
        // error pipe.
        pb.directory(dir).redirectErrorStream(true);
        // Putting the stubs folder first on PATH means any external command Countstart starts is
        // looked up there before the system folders.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes());
        // Closing stdin lets a wait for Enter see end of input instead of blocking.
        p.getOutputStream().close();
        // readAllBytes returns only at end of stream, normally when the process exits, and the
        // 60-second wait then asserts that exit, showing the output on failure.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    public void analysesDiariesAndOpensWorkbook() throws Exception {
        Path mixi = tmp.newFolder("mixi").toPath();
        for (File page : new File("example/mixi").listFiles()) {
            Files.copy(page.toPath(), mixi.resolve(page.getName()));
        }
        // This page's text must never reach the word sheets, which is why "壊れ" is among the
        // excluded words below.
        Files.writeString(mixi.resolve("broken.html"), "<html><body>壊れたページ</body></html>\n");
        String out = run(tmp.getRoot(), "");

        assertTrue(out, out.startsWith("3\n"));
        assertTrue(out, out.contains("broken.html\n"));
        assertTrue(out, out.contains("2 日記 タイトル finish\n2 日記 内容 finish\n2 日記 コメント finish\n"));
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(new File(tmp.getRoot(), "mixi.xls")))) {
            assertEquals(4, wb.getNumberOfSheets());
            String[] names = {"タイトル", "内容", "コメント", "コメント数"};
            for (int i = 0; i < 4; i++) {
                Sheet sheet = wb.getSheetAt(i);
                assertEquals(names[i], sheet.getSheetName());
                // POI measures column width in 1/256ths of a character, so 10000 is about 39
                // characters.
                assertEquals(10000, sheet.getColumnWidth(0));
                // Starting at Double.MAX_VALUE lets the first row pass, so the check requires
                // column 1 to be non-increasing down every sheet.
                double last = Double.MAX_VALUE;
                for (Row row : sheet) {
                    String word = row.getCell(0).getStringCellValue();
                    for (String gone : new String[] {"mixi", "nbsp", "2009", "花子", "太郎", "。", "壊れ"}) {
                        // i < 3 skips the reply-count sheet, whose column 0 holds commenter names.
                        assertFalse(word, i < 3 && word.contains(gone));
                    }
                    assertTrue(last >= row.getCell(1).getNumericCellValue());
                    last = row.getCell(1).getNumericCellValue();
                    if (i == 1 && word.equals("桜")) {
                        assertEquals(3, row.getCell(1).getNumericCellValue(), 0);
                        assertEquals(2, row.getCell(2).getNumericCellValue(), 0);
                    }
                }
                assertTrue(sheet.getPhysicalNumberOfRows() > 0);
            }
            Sheet replies = wb.getSheet("コメント数");
            assertEquals(3, replies.getPhysicalNumberOfRows());
            assertEquals("花子", replies.getRow(0).getCell(0).getStringCellValue());
            assertEquals(2, replies.getRow(0).getCell(1).getNumericCellValue(), 0);
            boolean idForEmptyName = false;
            for (Row row : replies) {
                // The flag name ties the label "202" to a commenter with an empty name.
                idForEmptyName |= row.getCell(0).getStringCellValue().equals("202");
            }
            assertTrue(idForEmptyName);
        }

        File log = new File(tmp.getRoot(), "explorer.log");
        // Polls for up to about five seconds (50 × 100 ms), then waits 200 ms more so the write
        // can finish before the contents are compared.
        for (int i = 0; i < 50 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertEquals("open " + new File(tmp.getRoot(), "mixi.xls").getAbsolutePath() + " (exists)\n", Files.readString(log.toPath()));
    }

    @Test
    public void withoutInputFolderWaitsForEnterAndWritesNothing() throws Exception {
        String out = run(tmp.getRoot(), "\n");
        // Output must be exactly the error and the prompt, and the newline sent on stdin lets the
        // process end.
        assertEquals("\"mixi\" is not directory\nPlease press Enter key\n", out);
        assertFalse(new File(tmp.getRoot(), "mixi.xls").exists());
    }
}
