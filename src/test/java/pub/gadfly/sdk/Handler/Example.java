/*
 * Stores uploaded files in PostgreSQL bytea and oid columns through an annotation-only MyBatis
 * mapper, then reads them back two ways. factory builds the configuration on an unpooled data
 * source, registers the package's type handlers, adds Uploads, and creates the table and function
 * in an auto-commit session before any other session opens. main inserts every file in one
 * transaction and commits. It then reads each row by the generated id with select and with call,
 * comparing all four results with the original bytes.
 */
package pub.gadfly.sdk.Handler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.StatementType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

// Stores each file named on the command line through both handlers, then reads it back by a select
// and by a procedure's OUT parameters, on the PostgreSQL server at PG_URL.
public class Example {
    /**
     * id is filled by the generated key on insert; data maps to the bytea column and large to the
     * oid column.
     */
    public static class Row {
        public int id;
        public MultipartFile data, large;
    }

    public interface Uploads {
        @Update("CREATE TABLE IF NOT EXISTS upload (id serial PRIMARY KEY, data bytea, large oid)")
        void createTable();

        /**
         * The function's OUT parameters are what the call statement in call reads back, so its
         * argument order must match that statement.
         */
        @Update("CREATE OR REPLACE FUNCTION upload_row(row_id int, OUT data bytea, OUT large oid)"
                + " AS 'SELECT data, large FROM upload WHERE id = row_id' LANGUAGE sql")
        void createProcedure();

        /**
         * useGeneratedKeys writes the serial id back into row.id. Both properties share the Java
         * type MultipartFile, so only the jdbcType differs between them when MyBatis looks up a
         * handler.
         */
        @Insert("INSERT INTO upload (data, large) VALUES (#{data,jdbcType=VARBINARY}, #{large,jdbcType=LONGVARBINARY})")
        @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
        void insert(Row row);

        @Select("SELECT id, data, large FROM upload WHERE id = #{id}")
        @Result(property = "data", column = "data", jdbcType = JdbcType.VARBINARY)
        @Result(property = "large", column = "large", jdbcType = JdbcType.LONGVARBINARY)
        Row select(int id);

        /**
         * Each OUT parameter names its handler explicitly, and MyBatis writes the OUT values back
         * into the data and large fields of the Row passed in.
         */
        @Select("{call upload_row(#{id}, #{data,mode=OUT,jdbcType=BINARY,typeHandler=pub.gadfly.sdk.Handler.MultipartFileToByteaPG},"
                + " #{large,mode=OUT,jdbcType=BIGINT,typeHandler=pub.gadfly.sdk.Handler.MultipartFileToOidPG})}")
        @Options(statementType = StatementType.CALLABLE)
        void call(Row row);
    }

    // Reads the row with this id through the procedure's OUT parameters.
    public static Row call(Uploads uploads, int id) {
        Row row = new Row();
        // id is the call's only IN parameter, so it must be set before the call; the OUT values
        // land in this same object.
        row.id = id;
        uploads.call(row);
        return row;
    }

    public static SqlSessionFactory factory() {
        // Falls back to a local server when PG_URL is unset.
        String url = System.getenv().getOrDefault("PG_URL", "jdbc:postgresql://localhost:5432/postgres?user=postgres");
        Configuration configuration = new Configuration(new Environment("pg", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.postgresql.Driver", url, null)));
        // Registering the package picks up the handler classes in it, including the two that call
        // names.
        configuration.getTypeHandlerRegistry().register("pub.gadfly.sdk.Handler");
        configuration.addMapper(Uploads.class);
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        // Auto-commit lets the DDL take effect without a commit; the session is closed before the
        // factory is returned.
        try (SqlSession session = factory.openSession(true)) {
            session.getMapper(Uploads.class).createTable();
            session.getMapper(Uploads.class).createProcedure();
        }
        return factory;
    }

    public static void main(String[] args) throws Exception {
        // openSession() is not auto-commit, so all inserts share one transaction; HandlerTest
        // shows that a large-object write under auto-commit fails.
        try (SqlSession session = factory().openSession()) {
            Uploads uploads = session.getMapper(Uploads.class);
            Row[] rows = new Row[args.length];
            for (int i = 0; i < args.length; i++) {
                rows[i] = new Row();
                // The same file object fills both fields, so one byte array is the reference for
                // all four read paths.
                rows[i].data = rows[i].large = new MockMultipartFile(args[i], Files.readAllBytes(Path.of(args[i])));
                uploads.insert(rows[i]);
            }
            // The commit keeps the rows after the session closes; the reads below use the same
            // session and would see them either way.
            session.commit();
            for (int i = 0; i < args.length; i++) {
                Row selected = uploads.select(rows[i].id), called = call(uploads, rows[i].id);
                MultipartFile[] read = {selected.data, selected.large, called.data, called.large};
                // The labels follow the order of read, so read[p] prints under paths[p].
                String[] paths = {"bytea column", "oid column", "bytea OUT parameter", "oid OUT parameter"};
                // For a 5000-byte file that reads back intact, each of the four lines ends "5000
                // bytes, equal: true".
                for (int p = 0; p < read.length; p++)
                    System.out.printf("%s, %s: %d bytes, equal: %b%n", args[i], paths[p], read[p].getSize(), Arrays.equals(read[p].getBytes(), rows[i].data.getBytes()));
            }
        }
    }
}
