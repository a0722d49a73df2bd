<tr><td class="name"></td><td class="value"></td></tr>
