/*
 * Entry point the car host binds; every session it asks for is a fresh QuataNoSession.
 */
package app.briverix.quatano

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import app.channel.QuataNoSession

/** The car host binds this service; its session starts at the home list. */
class QuataNoCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = QuataNoSession()
}
