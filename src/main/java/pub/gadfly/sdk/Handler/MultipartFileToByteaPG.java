/*
 * MyBatis type handler that stores a MultipartFile property in a VARBINARY column and reads it
 * back. Writing streams the upload's bytes into the statement parameter. Each reader copies the
 * whole column into a new in-memory MockMultipartFile with fixed name, filename and content type.
 */
package pub.gadfly.sdk.Handler;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

@MappedJdbcTypes(JdbcType.VARBINARY)//在Mybatis映射文件中字段的配置（属性jdbcType），注意与@MappedTypes配合
@MappedTypes(MultipartFile.class)//java程序中的类型全限定名,注意与@MappedJdbcTypes配合
public class MultipartFileToByteaPG extends BaseTypeHandler<MultipartFile> {
    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, MultipartFile parameter, JdbcType jdbcType) {
        try {
            if (parameter == null)
                ps.setNull(i, Types.VARBINARY);
            else
                ps.setBinaryStream(i, parameter.getInputStream(), parameter.getSize());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public MultipartFile getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        try {
            // The entire column is copied into memory here. The name, filename and type are
            // constants and do not come from the stored data.
            return new MockMultipartFile("file", "temp.jpg", "text/plain", rs.getBinaryStream(columnIndex));
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while copying the stream yields a null file rather than an error.
            return null;
        }
    }

    @Override
    public MultipartFile getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        // A NULL OUT parameter gives an empty file, the same as the ResultSet
        // readers.
        return new MockMultipartFile("file", "temp.jpg", "text/plain", cs.getBytes(columnIndex));
    }

    @Override
    public MultipartFile getNullableResult(ResultSet rs, String columnName) throws SQLException {
        try {
            // Same as the index reader, but looks the column up by its label.
            return new MockMultipartFile("file", "temp.jpg", "text/plain", rs.getBinaryStream(columnName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
