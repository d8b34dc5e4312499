package pub.gadfly.sdk.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

@MappedJdbcTypes(JdbcType.LONGVARBINARY)//在Mybatis映射文件中字段的配置（属性jdbcType），注意与@MappedTypes配合
@MappedTypes(MultipartFile.class)//java程序中的类型全限定名,注意与@MappedJdbcTypes配合
public class MultipartFileToOidPG extends BaseTypeHandler<MultipartFile> {
    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, MultipartFile parameter, JdbcType jdbcType) throws SQLException {
        try {
            if (parameter == null)
                ps.setNull(i, Types.VARBINARY);
            else {
                // copy the upload into a new PostgreSQL large object and bind its oid
                InputStream inputStream = parameter.getInputStream();
                Connection conn = ps.getConnection().unwrap(org.postgresql.core.BaseConnection.class);
                // The cast needs the PgJDBC connection itself, and a wrapped connection ends in
                // the one it wraps, through unwrap. Large object calls must run inside a transaction, as PgJDBC
                // rejects them in auto-commit mode.
                LargeObjectManager largeObjectManager = ((org.postgresql.PGConnection) conn).getLargeObjectAPI();
                // Every call creates a new object, and an earlier object for the same row is left
                // in place.
                int oid = largeObjectManager.create(org.postgresql.largeobject.LargeObjectManager.READWRITE);
                LargeObject obj = largeObjectManager.open(oid, org.postgresql.largeobject.LargeObjectManager.WRITE);
                byte[] buf = new byte[2048];
                int s, tl = 0;
                // Copies in 2048-byte chunks until read returns -1. For example, a 5000-byte
                // upload is written as 2048, 2048 and 904.
                while ((s = inputStream.read(buf, 0, buf.length)) > 0) {
                    obj.write(buf, 0, s);
                    tl += s;
                }
                // Closing releases the write descriptor, and the oid stays valid for binding.
                obj.close();
                ps.setInt(i, oid);
                inputStream.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw new SQLException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        }
    }

    @Override
    public MultipartFile getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        try {
            // The large object that the column's oid names is read into memory, and a SQL NULL
            // gives an empty file.
            Blob blob = rs.getBlob(columnIndex);
            return new MockMultipartFile("file", "temp.jpg", "text/plain", blob == null ? null : blob.getBinaryStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public MultipartFile getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        try {
            // The OUT parameter is the large object's oid, read through the statement's
            // connection as the writer does; a NULL gives an empty file.
            long oid = cs.getLong(columnIndex);
            LargeObject obj = cs.wasNull() ? null : cs.getConnection().unwrap(org.postgresql.PGConnection.class).getLargeObjectAPI().open(oid, LargeObjectManager.READ);
            return new MockMultipartFile("file", "temp.jpg", "text/plain", obj == null ? null : obj.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public MultipartFile getNullableResult(ResultSet rs, String columnName) throws SQLException {
        try {
            Blob blob = rs.getBlob(columnName);
            return new MockMultipartFile("file", "temp.jpg", "text/plain", blob == null ? null : blob.getBinaryStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
