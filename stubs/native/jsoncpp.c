/*
 * Plain stand-in for libjsoncpp (a JSON library), one of the libraries that com.torbezo.pdc.Pdc
 * loads before libpdc. The Java side calls nothing in it; it only has to load. Not the real library.
 */
const char *jsoncpp_standin_name(void)
{
	return "jsoncpp stand-in";
}
