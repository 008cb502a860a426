package stubserver;

import java.util.Map;

/** One server path: reads the request, answers the reply map (see Reply). */
public interface Api {
	Map<String, Object> handle(Request req) throws Exception;
}
