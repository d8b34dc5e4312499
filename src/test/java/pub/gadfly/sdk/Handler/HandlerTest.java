/*
 * Checks that a file written through Example's Uploads mapper comes back byte for byte from the
 * bytea column, the oid column and both OUT parameters. It also covers a row whose columns are
 * null, a DBCP pool, and an auto-commit session. store opens a fresh session and inserts a
 * 5000-byte payload before each test, and close ends that session.
 */
package pub.gadfly.sdk.Handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.Random;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

import pub.gadfly.sdk.Handler.Example.Row;
import pub.gadfly.sdk.Handler.Example.Uploads;

// Each test stores and reads in one session that closes without a commit, so it leaves no row.
public class HandlerTest {
    /**
     * Built once per class, which also creates the table and function.
     */
    private static final SqlSessionFactory factory = Example.factory();
    private static final byte[] bytes = new byte[5000];
    static {
        // The fixed seed gives the same payload on every run, so a failure can be reproduced.
        new Random(5000).nextBytes(bytes);
    }
    private SqlSession session;
    private Uploads uploads;
    /**
     * JUnit 4 makes a new instance for each test, so every test starts with a fresh Row; each
     * insert overwrites id.
     */
    private Row stored = new Row();

    @Before
    public void store() {
        session = factory.openSession();
        uploads = session.getMapper(Uploads.class);
        // Both columns receive the same payload, so every test compares against bytes.
        stored.data = stored.large = new MockMultipartFile("upload", "upload.bin", "application/octet-stream", bytes);
        uploads.insert(stored);
    }

    @After
    public void close() {
        // Closing without a commit discards the inserted row.
        session.close();
    }

    @Test
    public void byteaColumnReadsBackTheUpload() throws Exception {
        assertArrayEquals(bytes, uploads.select(stored.id).data.getBytes());
    }

    @Test
    public void byteaOutParameterReadsBackTheUpload() throws Exception {
        assertArrayEquals(bytes, Example.call(uploads, stored.id).data.getBytes());
    }

    @Test
    public void nullReadsBackAsAnEmptyFileWithTheFixedLabels() throws Exception {
        // Raw JDBC on the session's own connection inserts a row with both columns null in the
        // same open transaction, so the mapper can see it.
        ResultSet rs = session.getConnection().createStatement().executeQuery("INSERT INTO upload DEFAULT VALUES RETURNING id");
        rs.next();
        Row selected = uploads.select(rs.getInt(1)), called = Example.call(uploads, selected.id);
        for (MultipartFile file : new MultipartFile[] {selected.data, selected.large, called.data, called.large}) {
            assertTrue(file.isEmpty());
            assertEquals("file", file.getName());
            assertEquals("temp.jpg", file.getOriginalFilename());
            assertEquals("text/plain", file.getContentType());
        }
    }

    @Test
    public void oidColumnReadsBackTheLargeObject() throws Exception {
        assertArrayEquals(bytes, uploads.select(stored.id).large.getBytes());
    }

    @Test
    public void oidOutParameterReadsBackTheLargeObject() throws Exception {
        assertArrayEquals(bytes, Example.call(uploads, stored.id).large.getBytes());
    }

    @Test
    public void largeObjectGoesThroughAPoolThatWrapsConnections() throws Exception {
        BasicDataSource pool = new BasicDataSource();
        // The pool reuses the session's URL. Auto-commit is turned off because, as the last test
        // shows, a large-object write fails under auto-commit.
        pool.setUrl(session.getConnection().getMetaData().getURL());
        pool.setDefaultAutoCommit(false);
        // The resources close in reverse order, the session first and then the pool; nothing is
        // committed.
        try (pool; SqlSession pooled = factory.openSession(pool.getConnection())) {
            Uploads uploads = pooled.getMapper(Uploads.class);
            // Inserting stored again gives it a new id inside the pooled connection's transaction.
            uploads.insert(stored);
            assertArrayEquals(bytes, uploads.select(stored.id).large.getBytes());
            assertArrayEquals(bytes, Example.call(uploads, stored.id).large.getBytes());
        }
    }

    @Test
    public void largeObjectFailureReachesTheCaller() {
        // This session is auto-commit, so the large-object insert is expected to fail with a
        // message naming auto-commit.
        try (SqlSession autoCommit = factory.openSession(true)) {
            PersistenceException e = assertThrows(PersistenceException.class, () -> autoCommit.getMapper(Uploads.class).insert(stored));
            assertTrue(e.getMessage(), e.getMessage().contains("auto-commit"));
        }
    }
}
