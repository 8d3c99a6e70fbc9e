/*
 * Plain stand-in for libcurl, one of the libraries that com.torbezo.pdc.Pdc loads before libpdc.
 * The Java side calls nothing in it; it only has to load. Not the real library.
 */
const char *curl_standin_name(void)
{
	return "curl stand-in";
}
