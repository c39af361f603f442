/*
 * Builds a mobile question form for unit 171 with two questions, only the second carrying a small
 * image, and posts it twice through RestClient. The first post, as USER, is refused and the
 * second, as SUPER, is accepted. The form is then read straight back from the database with its
 * questions and optional images and flattened into one string. A single assertion on that string
 * shows both that the refused post stored nothing and that the accepted one kept every field.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.api.entity.mobi.ImageMobi;
import cyvalio.sensnet.api.entity.mobi.QuestionFormMobi;
import cyvalio.sensnet.api.entity.mobi.QuestionMobi;
import cyvalio.sensnet.cli.RestClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import static cyvalio.sensnet.it.UserFixture.*;
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mobile question forms: taken from a user with the android role, refused without it.
 */
public class QuestionFormIT {

    @BeforeClass
    public static void setUp() throws Exception {
        UserFixture.setUp();
    }

    @Test
    public void formWithImageStoredForAndroidRoleOnly() throws Exception {
        QuestionFormMobi form = new QuestionFormMobi();
        form.setIdUnit("171");
        form.setReadAt(1704110400000L);
        form.setReceivedAt(1704110460000L);
        form.setNote("fence broken");
        QuestionMobi plain = new QuestionMobi();
        plain.setQuestionCode("Q1");
        plain.setChecked(true);
        QuestionMobi pictured = new QuestionMobi();
        pictured.setQuestionCode("Q2");
        pictured.setChecked(false);
        ImageMobi image = new ImageMobi();
        image.setMimetype("image/png");
        image.setContent(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        image.setFilesize(4);
        pictured.setImage(image);
        form.setQuestionCollection(Arrays.asList(plain, pictured));
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            // The refused post must store nothing, because a stored copy would add a second pair
            // of rows to the string checked below.
            assertFalse(client.addQuestionForm(login(client, USER), form));
            assertTrue(client.addQuestionForm(login(client, SUPER), form));
        }
        StringBuilder stored = new StringBuilder();
        // LEFT JOIN keeps Q1, which has no image, and ORDER BY question_code puts Q1 before Q2.
        try (Connection c = SensnetServer.db(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT f.note, q.question_code, q.checked, i.mimetype, i.content FROM question_form f"
                        + " JOIN question q ON q.questionform = f.id LEFT JOIN image i ON i.id = q.image"
                        + " WHERE f.id_unit = '171' ORDER BY q.question_code")) {
            while (rs.next()) {
                stored.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getBoolean(3))
                        .append(' ').append(rs.getString(4)).append(' ').append(Arrays.toString(rs.getBytes(5))).append(';');
            }
        }
        // Q1 has no image, so its mimetype reads as null and Arrays.toString(null) gives "null".
        // Image bytes print signed, so 0x89 (137) shows as 137 - 256 = -119, followed by 80, 78
        // and 71 for 'P', 'N' and 'G'.
        assertEquals("fence broken Q1 true null null;fence broken Q2 false image/png [-119, 80, 78, 71];", stored.toString());
    }
}
