def site = { d ->
	def z = new java.util.zip.ZipFile(new File(basedir, d + '/content.jar'))
	[z.getInputStream(z.getEntry('content.xml')).text.findAll(/unit id='(\w)'/) { it[1] }.sort(), new File(basedir, d + '/plugins').list().sort()]
}
assert site('d1') == [['a', 'b'], ['a_1.0.0.jar', 'b_1.0.0.jar']]
assert site('d2') == [['a'], ['a_1.0.0.jar']]
assert site('d4') == site('d2')
assert !new File(basedir, 'd3').exists()
def log = new File(basedir, 'build.log').text
assert log.contains('Local update site does not exists')
assert log.contains('java.net.URISyntaxException')
