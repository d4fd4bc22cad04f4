/*
 * Returns, suspending, the bytes that prepare produces for the given file.
 */
package website.orderapp.driver

import java.io.File

private suspend fun preparedSelfieBytes(file: File): ByteArray? = prepare(file)
