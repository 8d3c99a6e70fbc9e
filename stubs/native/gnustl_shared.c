/*
 * Plain stand-in for libgnustl_shared (the C++ runtime), one of the libraries that
 * com.torbezo.pdc.Pdc loads before libpdc. The Java side calls nothing in it; it only has to load.
 * Not the real library.
 */
const char *gnustl_shared_standin_name(void)
{
	return "gnustl_shared stand-in";
}
