import com.ca.cdd.plugins.shared.utils.HttpUtils;
import com.ca.cdd.plugins.shared.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Plays a plug-in that calls the library: fetches one JSON object and prints it,
 * then prints the value that a JsonPath expression picks from it.
 * Not part of the library's jar.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("Usage: java -cp <classpath> example/Example.java <url> <user> <password> <jsonPath>");
            System.exit(2);
        }
        try {
            JSONObject object = HttpUtils.executeGetSingleObject(args[0], args[1], args[2]);
            System.out.println(object.toJSONString());
            System.out.println(JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(), args[3]));
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
